/*
 * Result listener for a stream info task: a result shows the item's track info with its listener
 * stats.
 */
package com.renmelin.popularacudedicatii;

final class ResolvedTrackListener implements StreamInfoTask.ResultListener
{
	ResolvedTrackListener(Radio168735 radio, AudioItem item)
	{	
		this.radio = radio;
		this.item = item;
	}
	
	private final Radio168735 radio;
	private final AudioItem item;
	
	@Override
	public final void onError(String html, int errorCode) { if ((errorCode == -3) || (errorCode == -1)) radio.lastBadHtml = html; }

	@Override
	public final void onResult(ListenerStats listenerStats) { radio.showTrackInfo(item, listenerStats); }
}

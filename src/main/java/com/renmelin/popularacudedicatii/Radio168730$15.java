/*
 * Forwards the stream-info result for one AudioItem to Radio168730's showTrackInfo. On error codes
 * -3 or -1 it stores the raw HTML in lastBadHtml instead.
 */
package com.renmelin.popularacudedicatii;

final class Radio168730$15 implements StreamInfoTask.ResultListener
{
	final Radio168730 radio;
	final AudioItem item;

	Radio168730$15(Radio168730 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats result)
	{
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String rawHtm, int result)
	{
		if (result == -3 || result == -1)
		{
			radio.lastBadHtml = rawHtm;
		}
	}
}

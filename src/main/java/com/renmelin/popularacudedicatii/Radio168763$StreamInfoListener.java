/*
 * Passes the result of a StreamInfoTask for one audio item back to the radio activity, which shows
 * track info built from the listener stats.
 */
package com.renmelin.popularacudedicatii;

final class Radio168763$StreamInfoListener implements StreamInfoTask.ResultListener {
	Radio168763$StreamInfoListener(Radio168763 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	final AudioItem item;

	final Radio168763 radio;

	@Override
	public final void onResult(ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	/** Keeps the response text for the error statuses -3 and -1.
	 */

	@Override
	public final void onStatus(String result, int status) {
		// Every other status, including success, leaves lastBadHtml unchanged.
		switch (status) {
		case -3:
		case -1:
			radio.lastBadHtml = result;
			break;

		default:
			break;
		}
	}
}

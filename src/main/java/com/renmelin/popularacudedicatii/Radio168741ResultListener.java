/*
 * Receives the StreamInfoTask outcome for one AudioItem and passes successful ListenerStats,
 * together with that item, to Radio168741.
 */
package com.renmelin.popularacudedicatii;

final class Radio168741ResultListener implements StreamInfoTask.ResultListener {
	final Radio168741 radio;
	final AudioItem audioItem;

	Radio168741ResultListener(Radio168741 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(ListenerStats stats) {
		Radio168741.access$3100(radio, audioItem, stats);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
		// dropped.
		if (errorCode == -3 || errorCode == -1) {			
			radio.lastBadHtml = html;
		}
	}
}

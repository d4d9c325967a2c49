/*
 * Callback that hands a stream info result for one audio item to the radio for display and keeps
 * the error text for some codes.
 */
package com.renmelin.popularacudedicatii;

final class Radio168733$15 implements StreamInfoTask.ResultListener {
	final Radio168733 radio;
	final AudioItem item;

	Radio168733$15(Radio168733 radio2, AudioItem audioItem) {
		this.radio = radio2;
		this.item = audioItem;
	}

	@Override
	public final void onResult(ListenerStats listenerStats) {
		this.radio.showTrackInfo(this.item, listenerStats);
	}

	@Override
	public final void onError(String str, int i) {
		// Only codes -3 and -1 store the string; other codes are ignored.
		if (i == -3 || i == -1) {
			this.radio.lastBadHtml = str;
		}
	}
}

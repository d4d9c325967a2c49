/*
 * Callback that passes a track-info result back to Radio168744 for the given audio item and keeps
 * the message of some errors in its lastBadHtml field.
 */
package com.renmelin.popularacudedicatii;

final class Radio168744$15 implements TrackInfoHtmlTask.ResultListener {
	Radio168744$15(Radio168744 radio, AudioItem audioItem) {
		innerClassContext = radio;
		innerClassAudioItem = audioItem;
	}
	final Radio168744 innerClassContext;
	final AudioItem innerClassAudioItem;

	@Override
	public void onResult(ListenerStats result) {
		innerClassContext.onGetTrackInfoHtml(innerClassAudioItem,result);
	}

	@Override
	public void onError(String message,int errorNumber) {
		switch (errorNumber) {
			default:
				break;
			// Only error numbers -3 and -1 store the message; every other error is ignored.
			case -3:
			case -1:
				// Remember the message of these errors
				innerClassContext.lastBadHtml = message;
				break;
		}
	}
}

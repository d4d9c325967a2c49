/*
 * Passes a ListenerStats result, along with the item, to the radio activity's showTrackInfo, and
 * on error may keep the response text in lastBadHtml.
 */
package com.renmelin.popularacudedicatii;

final class TrackInfoResultListener implements ListenerStatsUpdater.ResultListener {

		private final Radio168728 radio;
		private final AudioItem item;
		
		TrackInfoResultListener(Radio168728 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void onResult(ListenerStats trackInfo) {
			radio.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(String response, int errorCode) {
			// Only error codes -3 and -1 keep the response.
			if (errorCode != -3 && errorCode != -1) {
				return;
			}
			// For other codes, whatever lastBadHtml held before stays in place.
			radio.lastBadHtml = response;
		}
		
	}

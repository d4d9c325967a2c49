/*
 * Receives a track-info lookup result and fills the radio activity's track-info fields from the
 * item plus that result, then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.renmelin.popularacudedicatii;

final class TrackInfoDialogListener implements TrackInfoListener {

		private final Radio168728 radio;
		private final AudioItem item;
		
		TrackInfoDialogListener(Radio168728 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			radio.removeDialog(3); // "getting track info" dialog
			radio.resetTrackInfo();
			radio.trackInfoTitle = item.title;
			// A null result still shows the dialog, with artist, album and year left empty.
			if (trackInfo == null) {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			} else {
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.refreshTrackInfoViews();
			radio.showingTrackInfo = true;
			// Unlike ShowTrackInfoRunnable, the dialog is prepared after the fields are set and
			// the views refreshed.
			radio.prepareTrackInfoDialog();
			radio.showDialog(2); // track info dialog
		}
		
	}

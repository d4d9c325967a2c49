/*
 * Fills the radio activity's track-info fields from the item's title and description alone,
 * clearing artist, album, year and Shoutcast text, then swaps dialog 3 for dialog 2;
 * prepareTrackInfoDialog runs before the fields are set, and refreshTrackInfoViews pushes them to
 * the views before the dialog shows.
 */
package com.renmelin.popularacudedicatii;

final class ShowTrackInfoRunnable implements Runnable {
		
		private final Radio168728 radio;
		private final AudioItem item;
		
		ShowTrackInfoRunnable(Radio168728 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void run() {
			radio.removeDialog(3); // "getting track info" dialog
			radio.resetTrackInfo();
			radio.prepareTrackInfoDialog();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.refreshTrackInfoViews();
			radio.showingTrackInfo = true;
			radio.showDialog(2); // track info dialog
		}
		
	}

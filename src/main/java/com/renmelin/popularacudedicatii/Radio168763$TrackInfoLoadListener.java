/*
 * Receives loaded track info for an audio item and opens the track info dialog, taking the title
 * and description from the item and the artist, album and year from the result.
 */
package com.renmelin.popularacudedicatii;

final class Radio168763$TrackInfoLoadListener implements TrackInfoListener {
	Radio168763$TrackInfoLoadListener(Radio168763 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	final AudioItem item;

	final Radio168763 radio;
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year blanked.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// Runs after the fields are filled and just before the dialog is shown.
		radio.prepareTrackInfo();
		radio.showDialog(2);
	}
}

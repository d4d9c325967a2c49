/*
 * Listener that fills the activity's track-info fields for an audio item and then shows dialog 2.
 * The title and description come from the audio item, artist, album and year from the TrackInfo,
 * and the shoutcast field is cleared.
 */
package com.renmelin.popularacudedicatii;

final class Radio168744$16 implements TrackInfoListener {
	Radio168744$16(Radio168744 radio, AudioItem audioItem) {
		innerClassContext = radio;
		innerClassAudioItem = audioItem;
	}
	final Radio168744 innerClassContext;
	final AudioItem innerClassAudioItem;

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		innerClassContext.removeDialog(3);
		innerClassContext.freeHandlerAndList();
		innerClassContext.trackInfoTitle = innerClassAudioItem.title;
		// A null result sets empty strings, so values from an earlier track are never shown.
		if (trackInfo != null) {
			innerClassContext.trackInfoArtist = trackInfo.artist;
			innerClassContext.trackInfoAlbum = trackInfo.album;
			innerClassContext.trackInfoYear = trackInfo.year;
		} else {
			innerClassContext.trackInfoArtist = "";
			innerClassContext.trackInfoAlbum = "";
			innerClassContext.trackInfoYear = "";
		}
		innerClassContext.trackInfoShoutcast = "";
		innerClassContext.trackInfoDescription = innerClassAudioItem.description;

		// All fields are assigned before the refresh and the dialog, so both show the new values.
		innerClassContext.setTrackInfoMimetype();
		innerClassContext.showingTrackInfo = true;
		innerClassContext.refreshTrackInfo();
		innerClassContext.showDialog(2);
	}
}

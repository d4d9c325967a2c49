/*
 * Fills the radio's track info fields from one audio item and the track info delivered to this
 * listener, removing dialog 3 first and showing dialog 2 last.
 */
package com.renmelin.popularacudedicatii;

final class Radio168733$16 implements TrackInfoListener {
	final Radio168733 radio;
	final AudioItem item;

	Radio168733$16(Radio168733 radio2, AudioItem audioItem) {
		this.radio = radio2;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfoViews();
		this.radio.trackInfoTitle = this.item.title;
		// A null track info leaves artist, album and year as empty strings while title and
		// description still come from the item; the shoutcast field is always cleared.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.trackInfoShowing = true;
		this.radio.updateTrackInfoButtons();
		this.radio.showDialog(2);
	}
}

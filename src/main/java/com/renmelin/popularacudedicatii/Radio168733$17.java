/*
 * Shows dialog 2 for an item with only its title and description, clearing artist, album, year and
 * shoutcast, after removing dialog 3.
 */
package com.renmelin.popularacudedicatii;

final class Radio168733$17 implements Runnable {
	final Radio168733 radio;
	final AudioItem item;

	Radio168733$17(Radio168733 radio2, AudioItem audioItem) {
		this.radio = radio2;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfoViews();
		// Unlike the track info listener, this updates the buttons before trackInfoShowing is set
		// to true.
		this.radio.updateTrackInfoButtons();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.refreshTrackInfoViews();
		this.radio.trackInfoShowing = true;
		this.radio.showDialog(2);
	}
}

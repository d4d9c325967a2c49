/*
 * Runnable that shows the track info dialog using only the audio item's title and description,
 * blanking artist, album, year and Shoutcast fields after dismissing dialog 3 and stopping the
 * refresh animation.
 */
package com.renmelin.popularacudedicatii;

final class Radio168763$FallbackTrackInfo implements Runnable {
	Radio168763$FallbackTrackInfo(Radio168763 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	final AudioItem item;

	final Radio168763 radio;
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopRefreshAnimation();
		radio.prepareTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

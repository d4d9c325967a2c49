/*
 * Runnable that shows dialog 2 for an audio item with only its title and description, setting
 * artist, album, year and shoutcast fields to empty strings.
 */
package com.renmelin.popularacudedicatii;

final class Radio168744$17 implements Runnable {
	Radio168744$17(Radio168744 radio, AudioItem audioItem) {
		innerClassContext = radio;
		innerClassAudioItem = audioItem;
	}
	final Radio168744 innerClassContext;
	final AudioItem innerClassAudioItem;

	@Override
	public void run() {
		innerClassContext.removeDialog(3);
		innerClassContext.freeHandlerAndList();
		innerClassContext.refreshTrackInfo();
		innerClassContext.trackInfoTitle = innerClassAudioItem.title;
		innerClassContext.trackInfoArtist = "";
		innerClassContext.trackInfoAlbum = "";
		innerClassContext.trackInfoYear = "";
		innerClassContext.trackInfoShoutcast = "";
		innerClassContext.trackInfoDescription = innerClassAudioItem.description;
		innerClassContext.setTrackInfoMimetype();
		innerClassContext.showingTrackInfo = true;
		innerClassContext.showDialog(2);
	}
}

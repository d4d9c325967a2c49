/*
 * Fills the Radio168741 track info with only the AudioItem's title and description, blanks every
 * other field, then shows dialog 2, as the listener does for a null result.
 */
package com.renmelin.popularacudedicatii;

final class Radio168741TrackInfoRunnable implements Runnable {
	final Radio168741 radio;
	final AudioItem audioItem;

	Radio168741TrackInfoRunnable(Radio168741 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
  
	@Override
	public final void run() {
    	radio.removeDialog(3);

    	Radio168741.access$5200(radio);
    	// Unlike Radio168741TrackInfoListener, this calls access$5400 before the fields are filled
    	// and before showingTrackInfo is set.
    	Radio168741.access$5400(radio);

    	radio.trackInfoTitle = audioItem.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = audioItem.description;
    	
    	Radio168741.access$5000(radio);

    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
    }
}

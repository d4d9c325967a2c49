/*
 * Handles the track info result for one AudioItem: it closes dialog 3, fills the Radio168741
 * trackInfo fields from the item and the result, then sets showingTrackInfo and opens dialog 2.
 */
package com.renmelin.popularacudedicatii;

final class Radio168741TrackInfoListener implements TrackInfoListener {
	final Radio168741 radio;
	final AudioItem audioItem;

	Radio168741TrackInfoListener(Radio168741 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
  
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    	radio.removeDialog(3);

    	Radio168741.access$5200(radio);

    	// Title and description always come from the AudioItem.
    	radio.trackInfoTitle = audioItem.title;
    	
		if (trackInfo != null) {
	    	// A null trackInfo blanks artist, album and year instead of failing.
	    	radio.trackInfoArtist = trackInfo.artist;
	    	radio.trackInfoAlbum = trackInfo.album;
	    	radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

    	// Cleared in both branches.
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = audioItem.description;

    	Radio168741.access$5000(radio);

    	radio.showingTrackInfo = true;
    	Radio168741.access$5400(radio);
    	radio.showDialog(2);
    }
}

package com.renmelin.popularacudedicatii;

/**
 * Fills the track-info fields of the owner from the received info and then shows dialog 2.
 */
final class Radio168747$16 implements TrackInfoListener {
	final Radio168747 owner;
	final AudioItem item;
	
	Radio168747$16(Radio168747 radio, AudioItem item)
	{
		owner = radio;
		this.item = item;
	}

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.dismissAudioErrorDialog();
		
		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
    		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.year;
    	}
    	else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
		
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = item.description;
		
		// getArtwork runs after the text fields are set and before showingTrackInfo is set.
		owner.getArtwork();

		owner.showingTrackInfo = true;
		owner.setStopOnBackIfNeeded();
		owner.showDialog(2);
    }
}

package com.renmelin.popularacudedicatii;

/**
 * Fills the track info fields from the lookup and then opens dialog 2.
 */
final class Radio168768$16 implements TrackInfoListener {

	final Radio168768  outer;
	final AudioItem    item;

	Radio168768$16(Radio168768 radio, AudioItem audioItem) {
		super();
		this.outer   = radio;
		this.item    = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed and the pending timers are cancelled first, so a late timeout cannot
		// also fire.
		outer.removeDialog(3);
		outer.cancelTimersForTrackInfo();

		outer.trackInfoTitle       = item.title;
		if (null != info) {
			outer.trackInfoArtist      = info.artist;
			outer.trackInfoAlbum       = info.album;
			outer.trackInfoYear        = info.year;
		}
		else {
			// A null result still opens the dialog, with the item's own title and description.
			outer.trackInfoArtist      = "";
			outer.trackInfoAlbum       = "";
			outer.trackInfoYear        = "";
		}
		outer.trackInfoShoutcast   = "";
		outer.trackInfoDescription = item.description;

		outer.createCoverArtURL();

		outer.showingTrackInfo = true;
		outer.cancelTimersForTrackInfoPopUp();
		outer.showDialog(2);
	}
}

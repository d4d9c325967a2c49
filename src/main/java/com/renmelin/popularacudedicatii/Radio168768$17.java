package com.renmelin.popularacudedicatii;

/**
 * Fallback that shows only the item's own title and description when no track details arrived.
 */
final class Radio168768$17 implements Runnable {
	final Radio168768  outer;
	final AudioItem    item;

	Radio168768$17(Radio168768 radio, AudioItem audioItem) {
		super();
		this.outer   = radio;
		this.item    = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelTimersForTrackInfo();
		// Popup timers are cancelled before the fields are written, unlike the listener path.
		outer.cancelTimersForTrackInfoPopUp();

		outer.trackInfoTitle       = item.title;
		outer.trackInfoArtist      = "";
		outer.trackInfoAlbum       = "";
		outer.trackInfoYear        = "";
		outer.trackInfoShoutcast   = "";
		outer.trackInfoDescription = item.description;

		outer.createCoverArtURL();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

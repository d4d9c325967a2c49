/*
 * A Runnable that removes dialog 3 and any audio error dialog, fills the owner's track-info fields
 * from the item's title and description, clears the other fields, fetches artwork and shows dialog
 * 2.
 */
package com.renmelin.popularacudedicatii;

final class Radio168747$17 implements Runnable {
	final Radio168747 owner;
	final AudioItem item;
	
	Radio168747$17(Radio168747 radio, AudioItem item)
	{
		owner = radio;
		this.item = item;
	}
	
    @Override
    public final void run() {
		owner.removeDialog(3);
		owner.dismissAudioErrorDialog();
		owner.setStopOnBackIfNeeded();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.getArtwork();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }
}

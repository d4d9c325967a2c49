/*
 * Closes dialog 3 and opens dialog 2 with only the item's title and description, leaving artist,
 * album, year and shoutcast blank. Unlike TrackInfoCallback, the dialog is prepared before the
 * fields are filled in and pushed to the views.
 */
package com.renmelin.popularacudedicatii;

final class TrackInfoDefaultsRunnable implements Runnable {
    final Radio168731 owner;
    final AudioItem item;

    TrackInfoDefaultsRunnable(Radio168731 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio168731.clearTrackInfo(owner);
        Radio168731.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Radio168731.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

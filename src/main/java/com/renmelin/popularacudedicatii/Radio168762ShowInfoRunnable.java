/*
 * Fills the activity's track fields from the item alone, with artist, album, year and shoutcast
 * left empty, then calls setTrackInfo and shows dialog 2 after removing dialog 3; unlike the info
 * listener it enables menu items before setting the fields.
 */
package com.renmelin.popularacudedicatii;

final class Radio168762ShowInfoRunnable implements Runnable {
    final Radio168762 activity;
    final AudioItem item;

    Radio168762ShowInfoRunnable(Radio168762 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.toggleProgressSpinner();
        this.activity.enableMenuItems();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.setTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

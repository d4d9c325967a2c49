/*
 * Receives TrackInfo for one AudioItem, removes dialog 3, toggles the spinner, copies title and
 * description from the item and artist, album and year from the info onto the activity, then calls
 * setTrackInfo and shows dialog 2.
 */
package com.renmelin.popularacudedicatii;

final class Radio168762InfoListener implements TrackInfoListener {
    final Radio168762 activity;
    final AudioItem item;

    Radio168762InfoListener(Radio168762 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.toggleProgressSpinner();
        this.activity.trackTitle = this.item.title;
        // A null info still leads to the dialog, with empty artist, album and year rather than
        // values left from an earlier track; the shoutcast field is always cleared.
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.setTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.enableMenuItems();
        this.activity.showDialog(2);
    }
}

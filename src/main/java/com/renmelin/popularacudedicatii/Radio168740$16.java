package com.renmelin.popularacudedicatii;

/**
 * Displays the TrackInfo associated with an AudioItem.
 */
final class Radio168740$16 implements TrackInfoListener {
    final Radio168740 radio;
    final AudioItem item;

    Radio168740$16(Radio168740 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed before track info dialog 2 is filled and shown.
        radio.removeDialog(3);
        radio.resetTrackInfoDialog();

        radio.trackInfoTitle = item.title;
        // With no track info the artist, album and year fields are cleared to empty strings, while
        // title and description still come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}

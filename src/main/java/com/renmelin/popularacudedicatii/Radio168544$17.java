/*
 * Opens dialog 2 for one audio item with just its title and description, after removing dialog 3
 * and clearing artist, album, year and shoutcast to empty strings.
 */
package com.renmelin.popularacudedicatii;

final class Radio168544$17 implements Runnable
{
    final Radio168544 radio;
    final AudioItem item;

    Radio168544$17(Radio168544 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);

        this.radio.resetTrackInfo();
        this.radio.prepareTrackInfoDialog();

        // Fields are filled before updateTrackInfoViews and showDialog(2) so the dialog shows this item's
        // values.
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        this.radio.updateTrackInfoViews();

        this.radio.showingTrackInfo = true;

        this.radio.showDialog(2);
    }
}

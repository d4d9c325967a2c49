/*
 * Track info listener for one audio item that swaps dialog 3 for dialog 2, filled with the item's
 * title and description and, when info arrived, its artist, album and year.
 */
package com.renmelin.popularacudedicatii;

final class Radio168544$16 implements TrackInfoListener
{
    final Radio168544 radio;
    final AudioItem item;

    Radio168544$16(Radio168544 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo pInfo)
    {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();

        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty strings rather than nulls for artist,
        // album and year.
        if (pInfo != null)
        {
            this.radio.trackInfoArtist = pInfo.artist;
            this.radio.trackInfoAlbum = pInfo.album;
            this.radio.trackInfoYear = pInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        this.radio.updateTrackInfoViews();
        // The flag is set before prepareTrackInfoDialog, unlike in the fallback Runnable, where that
        // call runs before the fields are filled.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();

        this.radio.showDialog(2);
    }
}

/*
 * Fills the track-info fields of Radio168760 from a TrackInfo lookup and then opens dialog 2.
 * Title and description always come from the AudioItem, while artist, album and year come from the
 * result or are blanked when the result is null.
 */
package com.renmelin.popularacudedicatii;

final class Radio168760$16
    implements TrackInfoListener
{
    final Radio168760 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first, before any fields are set or dialog 2 is opened.
        this$0.removeDialog(3);
        Radio168760.access$5200(this$0);
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared on this path whatever the lookup returned.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio168760.access$5000(this$0);
        this$0.trackInfoShowing = true;
        Radio168760.access$5400(this$0);
        // Runs last, after every field is set and trackInfoShowing is true.
        this$0.showDialog(2);
    }

    Radio168760$16(Radio168760 radio168760, AudioItem audioitem)
    {
        this$0 = radio168760;
        item = audioitem;
    }
}

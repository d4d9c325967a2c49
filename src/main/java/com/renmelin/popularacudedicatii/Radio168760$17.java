/*
 * Fills the track-info fields of Radio168760 with only the AudioItem's title and description,
 * blanks artist, album, year and the shoutcast field, and opens dialog 2 after removing dialog 3.
 */
package com.renmelin.popularacudedicatii;

final class Radio168760$17
    implements Runnable
{
    final Radio168760 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio168760.access$5200(this$0);
        // Here access$5400 runs before the fields are set, whereas the TrackInfo listener calls it
        // after them.
        Radio168760.access$5400(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio168760.access$5000(this$0);
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }

    Radio168760$17(Radio168760 radio168760, AudioItem audioitem)
    {
        this$0 = radio168760;
        item = audioitem;
    }
}

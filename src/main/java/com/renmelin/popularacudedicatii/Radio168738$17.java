/*
 * A Runnable that shows track info built only from the AudioItem: title and description are set
 * and every other field is blanked, then dialog 2 replaces dialog 3.
 */
package com.renmelin.popularacudedicatii;

final class Radio168738$17
        implements Runnable {

    Radio168738$17(Radio168738 radio168738, AudioItem audioitem) {
        this$0 = radio168738;
        audioItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio168738.clearTrackInfo(this$0);
        // Unlike the TrackInfoListener path, updateTrackInfoDisplay runs here before the fields
        // are filled, and it is not called again afterwards.
        Radio168738.updateTrackInfoDisplay(this$0);
        Radio168738 radio168738 = this$0;
        radio168738.trackInfoTitle = audioItem.title;
        radio168738 = this$0;
        radio168738.trackInfoArtist = "";
        radio168738 = this$0;
        radio168738.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        radio168738 = this$0;
        radio168738.trackInfoShoutcast = "";
        radio168738 = this$0;
        radio168738.trackInfoDescription = audioItem.description;
        Radio168738.refreshTrackInfoViews(this$0);
        // The flag is set before showDialog so the dialog sees it as true.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio168738 this$0;
    final AudioItem audioItem;

}

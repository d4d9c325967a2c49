/*
 * When track details for one audio item arrive, closes dialog 3, fills the outer object's
 * track-info fields from the item and the info, sets showingTrackInfo, and opens dialog 2.
 */
package com.renmelin.popularacudedicatii;

final class Radio168749$16 implements TrackInfoListener {
   final Radio168749 outer;
   final AudioItem item;

   Radio168749$16(Radio168749 radio, AudioItem item) {
      this.outer = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      Radio168749.access$5200(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // Missing info clears artist, album and year to empty strings, so values from an earlier
      // track are not shown.
      if(info != null) {
         this.outer.trackInfoArtist = info.artist;
         this.outer.trackInfoAlbum = info.album;
         this.outer.trackInfoYear = info.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Radio168749.access$5000(this.outer);
      this.outer.showingTrackInfo = true;
      Radio168749.access$5400(this.outer);
      this.outer.showDialog(2);
   }
}

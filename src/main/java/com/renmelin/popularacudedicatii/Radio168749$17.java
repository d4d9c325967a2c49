/*
 * Shows the track-info dialog for one item using only its title and description. It closes dialog
 * 3 and clears the artist, album, year and shoutcast fields first.
 */
package com.renmelin.popularacudedicatii;

final class Radio168749$17 implements Runnable {
   final Radio168749 outer;
   final AudioItem item;

   Radio168749$17(Radio168749 radio, AudioItem item) {
      this.outer = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Radio168749.access$5200(this.outer);
      // The same steps as the track-info listener, except that both outer helper calls run before
      // the fields are set.
      Radio168749.access$5400(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Radio168749.access$5000(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}

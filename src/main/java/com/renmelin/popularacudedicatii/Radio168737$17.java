package com.renmelin.popularacudedicatii;

final class Radio168737$17 implements Runnable {
   final Radio168737 radio;
   final AudioItem item;

   Radio168737$17(Radio168737 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // The same result as a null track info in the listener, but the display is refreshed before
      // the fields are filled.
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.refreshTrackInfoDisplay();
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

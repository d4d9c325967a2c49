package com.renmelin.popularacudedicatii;

final class Radio168737$15 implements StreamInfoTask.ResultListener {
   final AudioItem item;
   final Radio168737 radio;

   Radio168737$15(Radio168737 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(ListenerStats streamInfo) {
      this.radio.showTrackInfo(this.item, streamInfo);
   }

   @Override
   public final void onError(String html, int code) {
      // Only these two codes keep the response body for later use; other errors are ignored.
      if (code == -3 || code == -1) {
         this.radio.lastBadHtml = html;
      }

   }
}

/*
 * Callback for a listener-stats request about one audio item: a result is passed with the item to
 * the outer Radio168749 object, and only error codes -3 and -1 store their message on it.
 */
package com.renmelin.popularacudedicatii;

final class Radio168749$15 implements ListenerStatsTask.ResultListener {
   final Radio168749 outer;
   final AudioItem item;

   Radio168749$15(Radio168749 radio, AudioItem item) {
      this.outer = radio;
      this.item = item;
   }

   @Override
   public final void onResult(ListenerStats stats) {
      Radio168749.access$3100(this.outer, this.item, stats);
   }

   @Override
   public final void onError(String message, int code) {
      if(code == -3 || code == -1) {
         this.outer.statsErrorMessage = message;
      }

   }
}

package com.renmelin.popularacudedicatii;

/**
 * <h2>StreamInfoResultListener</h2>
 * <p>
 * Implementation of {@link StreamInfoTask.ResultListener} that hands results to the owner and, for
 * the error codes -3 and -1, keeps the HTML of the failed request in the owner.
 * </p>
 */
final class StreamInfoResultListener implements StreamInfoTask.ResultListener
{
   private final Radio168742 owner;
   AudioItem item;

   StreamInfoResultListener(Radio168742 caller, AudioItem item)
   {
      this.owner = caller;
      this.item = item;
   }
   
   @Override
   public final void onResult(ListenerStats stats)
   {
      owner.handleStreamInfo(item, stats);
   }

   @Override
   public final void onError(String html, int error)
   {
      // Any other error code is ignored; onResult follows with empty stats.
      switch(error)
      {
         case -3:
         case -1:
            // Keeps only the most recent failing page; each new failure overwrites the last one.
            owner.lastBadHtml = html;
            break;
      }
   }
}

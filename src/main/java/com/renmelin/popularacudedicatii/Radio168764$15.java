package com.renmelin.popularacudedicatii;

/**
 * Forwards the results of a stream info request to the activity.
 */
final class Radio168764$15 implements StreamInfoTask.ResultListener {

    Radio168764$15(Radio168764 radio168764, final AudioItem audioitem)
    {
      outer = radio168764;
      item = audioitem;
    }

    /**
   * Passes the result on to the activity.
   */
    @Override
    public final void onResult(ListenerStats stats)
    {
        outer.onResult(item, stats);
    }

    /**
   * Keeps the returned text for the error codes -3 and -1.
   */
    @Override
    public final void onError(String html, int result)
    {
        if(result != -3 && result != -1)
        {
            return;
        } else
        {
            // The page text is kept on the activity so it can be used after the request ends.
            outer.lastPageHtml = html;
            return;
        }
    }
    final Radio168764 outer;
    final AudioItem item;
}

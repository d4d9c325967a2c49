/*
 * Callback for listener-stats requests made for one AudioItem: on success it passes the stats and
 * the item to Radio168760.access$3100, and on an error with code -3 or -1 it stores the returned
 * HTML in lastBadHtml.
 */
package com.renmelin.popularacudedicatii;

final class Radio168760$15
    implements ListenerStatsFetcher.ResultListener
{
    final Radio168760 this$0;
    final AudioItem item;

    @Override
    public final void onStatsReceived(ListenerStats stats)
    {
        Radio168760.access$3100(this$0, item, stats);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Any other error code is ignored, and nothing is stored for it.
        if (code == -3 || code == -1)
        {
            this$0.lastBadHtml = html;
        }
    }

    Radio168760$15(Radio168760 radio168760, AudioItem audioitem)
    {
        this$0 = radio168760;
        item = audioitem;
    }
}

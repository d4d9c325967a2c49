/*
 * Takes the result of a stream info lookup for one track and hands a resolved result, with that
 * track, to Radio168767.showTrackInfo.
 */
package com.renmelin.popularacudedicatii;

final class Radio168767$15 implements StreamInfoTask.ResultListener
{
    final Radio168767 outer;
    final AudioItem track;
    Radio168767$15(Radio168767 radio168767, AudioItem audioitem)
    {
        outer = radio168767;
        track = audioitem;
    }

    @Override
    public final void onItemResolved(ListenerStats liststats)
    {
        Radio168767.showTrackInfo(outer, track, liststats);
    }

    @Override
    public final void onItemError(String s, int i)
    {
        // Only error codes -3 and -1 record the URL in lastCheckedUrl; other codes leave it
        // unchanged.
        if (i == -3 || i == -1)
        {
            outer.lastCheckedUrl = s;
        }
    }
}

package com.renmelin.popularacudedicatii;

/**
 * Callback for the listener stats request made for one track.
 */
final class Radio168743$15 implements ListenerStatsFetcher.Callback
{
    final Radio168743 outer;
    final AudioItem track;

    Radio168743$15(Radio168743 radio168743, AudioItem audioitem)
    {
        outer = radio168743;
        track = audioitem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats liststats)
    {
        outer.showTrackInfoDialog(track, liststats);
    }

    @Override
    public final void onError(String s, int code)
    {
        // Keep the response text for error codes -3 and -1.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = s;
        }
    }
}

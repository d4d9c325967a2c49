/*
 * Receives the outcome of a stream-info task for one item. A result passes the listener stats to
 * Radio168731.showTrackInfo for that item, and a problem may store the offending HTML on the owner
 * for later use.
 */
package com.renmelin.popularacudedicatii;

final class StreamResultListener implements StreamInfoTask.ResultListener {
    final Radio168731 owner;
    final AudioItem item;

    StreamResultListener(Radio168731 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        Radio168731.showTrackInfo(this.owner, this.item, listenerStats);
    }

    @Override
    public final void onProblem(String html, int problem) {
        // only problem codes -3 and -1 keep the offending HTML
        if (problem != -3 && problem != -1)
            return;

        owner.lastBadHtml = html;
    }
}

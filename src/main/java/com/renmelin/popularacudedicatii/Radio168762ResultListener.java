/*
 * Passes successful stats, together with the item they were requested for, to the activity's
 * handleListenerStats.
 */
package com.renmelin.popularacudedicatii;

// Receives the result of the listener stats lookup for an AudioItem.
final class Radio168762ResultListener implements ListenerStatsLookup.ResultListener {
    final Radio168762 activity;
    final AudioItem item;

    Radio168762ResultListener(Radio168762 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats) {
        this.activity.handleListenerStats(this.item, stats);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the failing URL in lastFailedUrl; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastFailedUrl = url;
                break;
            default:
                break;
        }
    }
}

package com.renmelin.popularacudedicatii;

/**
 * Receives the listener stats requested for an AudioItem.
 */
final class Radio168740$15 implements ListenerStatsRequest.ResultListener {
    final Radio168740 radio;
    final AudioItem item;

    Radio168740$15(Radio168740 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Remembers the error message for the statuses -3 and -1.
     *
     * @param errorMessage the error message
     * @param status the Result status
     */
    @Override
    public final void onError(String errorMessage, int status) {
        // Any other status is ignored, and no track info is shown after an error.
        if (status == -3 || status == -1) {
            // Only the last matching message is kept; each error replaces it.
            radio.lastBadHtml = errorMessage;
        }
    }

    @Override
    public final void onResult(final ListenerStats stats) {
        // Called only on success, with the stats that came back for this item.
        radio.showTrackInfo(item, stats);
    }
}

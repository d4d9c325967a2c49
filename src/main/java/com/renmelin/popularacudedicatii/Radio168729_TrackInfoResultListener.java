/*
 * Passes fetched listener stats for an item to the radio to show; on failure it only records the
 * response HTML, and only for codes -1 and -3.
 */
package com.renmelin.popularacudedicatii;

final class Radio168729_TrackInfoResultListener implements ListenerStatsFetcher.ResultListener {

    final Radio168729 radio;

    final AudioItem item;

    Radio168729_TrackInfoResultListener(Radio168729 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void onSuccess(ListenerStats listenerStats) {
        this.radio.showTrackInfo(this.item, listenerStats);
    }

    /** {@inheritDoc} */
    @Override
    public final void onFailure(String html, int failureCode) {
        // Any other failure code leaves lastBadHtml unchanged.
        switch (failureCode) {
        case -3:
        case -1:
            // Keep the response of the failed request
        	this.radio.lastBadHtml = html;
        	break;
        }
    }
}

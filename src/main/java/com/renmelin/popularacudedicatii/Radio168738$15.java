/*
 * A result listener for a listener-stats request about one AudioItem; a result is passed to
 * Radio168738.showTrackInfo, and an error message is kept only for certain codes.
 */
package com.renmelin.popularacudedicatii;

final class Radio168738$15
        implements ListenerStatsRequest.ResultListener {

    Radio168738$15(Radio168738 radio168738, AudioItem audioitem) {
        this$0 = radio168738;
        audioItem = audioitem;
    }

    @Override
    public final void onResult(ListenerStats listenerStats) {
        Radio168738.showTrackInfo(this$0, audioItem, listenerStats);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Any code other than -1 or -3 returns without changing state; those two fall through and
        // store the message in lastBadHtml.
        switch (errorCode) {
            default:
                return;

            case -3:
            case -1:
                break;
        }
        this$0.lastBadHtml = errorMessage;
    }

    final Radio168738 this$0;
    final AudioItem audioItem;

}

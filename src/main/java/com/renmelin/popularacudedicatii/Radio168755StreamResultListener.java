/*
 * Forwards received stream statistics for one audio item to the activity's showTrackInfo. For
 * error codes -3 or -1 it stores the returned HTML in the activity's lastFetchedHtml, and it
 * ignores other errors.
 */
package com.renmelin.popularacudedicatii;

/**
 * Receives the result of a StreamInfoTask for an audio item.
 */
final class Radio168755StreamResultListener implements StreamInfoTask.ResultListener {

    final Radio168755 radio;
    final AudioItem item;

    Radio168755StreamResultListener(Radio168755 mainActivity, AudioItem audioItem) {
        radio = mainActivity;
        item = audioItem;
    }

    @Override
    public final void onStatsReceived(ListenerStats result) {

        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String htmlResult, int errorCode) {

        if(errorCode == -3 ||
                errorCode == -1) {

            radio.lastFetchedHtml = htmlResult;
        }
    }
}

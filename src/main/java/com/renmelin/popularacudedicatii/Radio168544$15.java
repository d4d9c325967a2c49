/*
 * Handles a stream info request for one audio item: a result is shown as that item's track info,
 * and an error stores its HTML on the radio only for result codes -3 and -1, dropping other codes.
 */
package com.renmelin.popularacudedicatii;

final class Radio168544$15 implements StreamInfoTask.ResultListener
{
    final Radio168544 radio;
    final AudioItem item;

    Radio168544$15(Radio168544 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats stats)
    {
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String html, int resultCode)
    {
        switch (resultCode)
        {
            case -3:
            case -1:
                this.radio.lastHtml = html;
                break;
        }
    }
}

package com.renmelin.popularacudedicatii;

//-------------------------------------------------------------------------------------------------
/**
 * Performs the work of showing a popup with information about the current track
 */
final class Radio168736$15 implements StreamInfoTask.ResultListener {
  final Radio168736 radio;
  final AudioItem item;

  //-------------------------------------------------------------------------------------------------
  Radio168736$15(Radio168736 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void onResult(ListenerStats stats) {
    // The popup is built from the item captured at construction, even if the current track has
    // changed since the request.
    radio.showTrackInfo(item, stats);
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void onError(String response, int responseCode) {
    // Only these two error codes keep the response
    switch (responseCode) {
      // The response body is kept only for codes -3 and -1; all other errors are ignored without
      // showing anything.
      case -3:
      case -1:
        radio.lastBadHtml = response;
        break;
      default:
    }
  }
}

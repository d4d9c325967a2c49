package com.renmelin.popularacudedicatii;

final class Radio168736$17 implements Runnable {
  final Radio168736 radio;
  final AudioItem item;

  Radio168736$17(Radio168736 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void run() {
    // Remove the "Getting track info…" popup
    radio.removeDialog(3);

    // Unregister the local receivers
    radio.removeUnregisteredReceivers();

    // Stop updating the track duration
    radio.stopTrackDurationUpdates();

    // Fallback path with no metadata: only the item's own title and description are shown.
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    radio.prepareTrackInfoDialog();

    // Show the TrackInfo dialog
    radio.showingTrackInfo = true;
    // showingTrackInfo is set before showDialog(), matching Radio168736$16.
    radio.showDialog(2);
  }
}

package com.renmelin.popularacudedicatii;

final class Radio168736$16 implements TrackInfoListener {
  final Radio168736 radio;
  final AudioItem item;

  //-------------------------------------------------------------------------------------------------
  Radio168736$16(Radio168736 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    // Remove the "Getting track info…" popup
    radio.removeDialog(3);

    radio.removeUnregisteredReceivers();

    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      // Empty strings, not null, so the dialog fields always hold a value.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    // Must run after every trackInfo field is set, because it reads them to build the dialog.
    radio.prepareTrackInfoDialog();

    radio.showingTrackInfo = true;

    // Stop updating the track duration
    radio.stopTrackDurationUpdates();

    // Show the TrackInfo dialog
    radio.showDialog(2);
  }
}

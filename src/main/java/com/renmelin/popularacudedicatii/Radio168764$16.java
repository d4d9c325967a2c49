/*
 * When track info arrives, removes dialog 3 and the current track info dialog, fills the
 * activity's track info fields from the item and the info, and shows dialog 2.
 */
package com.renmelin.popularacudedicatii;

  final class Radio168764$16 implements TrackInfoListener 
  {

    Radio168764$16(Radio168764 radio168764, final AudioItem audioitem)
    {
      outer = radio168764;
      item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
      outer.removeDialog(3);
      outer.dismissTrackInfoDialog();
      outer.trackInfoTitle = item.title;
      // With null info, artist, album and year become empty strings, so the dialog still shows the
      // title and description.
      if(info != null)
      {
        outer.trackInfoArtist = info.artist;
        outer.trackInfoAlbum = info.album;
        outer.trackInfoYear = info.year;
      } else
      {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.setAlbumBitmap();
      outer.showingTrackInfo = true;
      outer.registerTrackInfoDialog();
      outer.showDialog(2);
    }

    final Radio168764 outer;
    final AudioItem item;
  }

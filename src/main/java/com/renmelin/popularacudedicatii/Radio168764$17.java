/*
 * Fills the activity's track info fields with only the item's title and description, blanking the
 * rest, then shows dialog 2. It registers the dialog before setting the fields.
 */
package com.renmelin.popularacudedicatii;

final class Radio168764$17 implements Runnable
  {

    Radio168764$17(Radio168764 radio168764, final AudioItem audioitem)
    {
      outer = radio168764;
      item = audioitem;
    }

    @Override
    public final void run()
    {
      outer.removeDialog(3);
      outer.dismissTrackInfoDialog();
      outer.registerTrackInfoDialog();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.setAlbumBitmap();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }

    final Radio168764 outer;
    final AudioItem item;
  }

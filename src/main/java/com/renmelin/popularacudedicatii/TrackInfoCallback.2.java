package com.renmelin.popularacudedicatii;

/**
 * <h2>TrackInfoCallback</h2>
 * <p>
 * Receives the {@link TrackInfo} retrieved for an item, if any, fills the owner's track info fields
 * and shows the track info dialog.
 * </p>
 */
final class TrackInfoCallback implements TrackInfoListener
{
   final private Radio168742 owner;
   final private AudioItem item;
   
   TrackInfoCallback(Radio168742 caller, AudioItem item)
   {
      super();
      this.owner = caller;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      // Closes the progress dialog (id 3) before showing the info dialog (id 2).
      owner.removeDialog(3);
      owner.rewindAnimation();
      owner.trackInfoTitle = item.title;
      if (info != null)
      {
         owner.trackInfoArtist = info.artist;
         owner.trackInfoAlbum = info.album;
         owner.trackInfoYear = info.year;
      }
      else
      {
         // Empty strings rather than null, so the dialog shows blank fields when no info was
         // found.
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // Called after all fields are filled, since it reads them.
      owner.checkTrackInfoAvailability();
      owner.showingTrackInfo = true;
      owner.stopAnimation();
      owner.showDialog(2);
   }
}

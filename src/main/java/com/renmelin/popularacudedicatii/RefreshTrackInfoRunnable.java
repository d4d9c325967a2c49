package com.renmelin.popularacudedicatii;

/**
 * <h2>RefreshTrackInfoRunnable</h2>
 * <p>
 * Shows track info using only the item's own title and description, without fetching anything.
 * </p>
 */
final class RefreshTrackInfoRunnable implements Runnable
{
   private final Radio168742 owner;
   private final AudioItem item;

   RefreshTrackInfoRunnable(Radio168742 caller, AudioItem item)
   {
      this.owner = caller;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // Follows the same order as TrackInfoCallback so that both paths leave the dialogs in the
      // same state.
      owner.removeDialog(3);
      owner.rewindAnimation();
      owner.stopAnimation();
      owner.trackInfoTitle = item.title;
      // Only the title and description are known here, so every other field is blanked.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.checkTrackInfoAvailability();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}

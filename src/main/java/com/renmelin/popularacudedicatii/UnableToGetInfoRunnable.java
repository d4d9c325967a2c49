package com.renmelin.popularacudedicatii;

import android.widget.Toast;

/**
 * <h2>UnableToGetInfoRunnable</h2>
 * <p>
 * Removes the track info progress dialog and shows a toast telling that the track info could not
 * be retrieved.
 * </p>
 */
final class UnableToGetInfoRunnable implements Runnable
{
   private final Radio168742 owner;

   UnableToGetInfoRunnable(Radio168742 caller)
   {
      this.owner = caller;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      // The owner is used as the Context; a long toast duration is used because this is the only
      // feedback for the failure.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

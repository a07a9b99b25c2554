/*
 * When run, drops dialog 3 from the owner and shows a long toast that track info is unavailable.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301250_ToastRunnable implements Runnable {
   /**
    * The owner is the toast's Context too.
    */
   final Audio301250 owner;

   Audio301250_ToastRunnable(Audio301250 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

/*
 * Removes dialog 3 and shows a long toast, using the owner as the Context.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final Audio301255 owner;

   TrackInfoErrorRunnable(Audio301255 a) {
      this.owner = a;
   }

   @Override
      public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
}

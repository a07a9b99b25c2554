/*
 * Runnable that ends the owner's wait for track info without a result, by closing dialog 3 and
 * showing the unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301295_ToastRunnable implements Runnable
{
      final Audio301295 outer; 
      
      Audio301295_ToastRunnable(Audio301295 outer)
      {
            // The owner is also the toast's context.
            this.outer = outer;
      }

      @Override
      public final void run()
      {
            this.outer.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
}

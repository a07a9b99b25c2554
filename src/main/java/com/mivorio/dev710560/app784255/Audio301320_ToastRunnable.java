/*
 * Runs when track info cannot be fetched: it closes dialog 3 on the owner, then shows a long toast
 * saying so.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301320_ToastRunnable
  implements Runnable
{
  final Audio301320 outer;

  Audio301320_ToastRunnable(Audio301320 paramAudio301320)
  {
    this.outer = paramAudio301320;
  }

  public final void run()
  {
    this.outer.removeDialog(3);
    // The flag 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Drops dialog 3 on the owner, then shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301319_ToastRunnable
implements Runnable
{

    Audio301319_ToastRunnable(Audio301319 audio301319)
    {
        owner = audio301319;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed, and 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio301319 owner;
}

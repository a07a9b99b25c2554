/*
 * Runnable for a failed track-info lookup: closes dialog 3, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301228_ToastRunnable
    implements Runnable
{

    final Audio301228 audio;

    Audio301228_ToastRunnable(Audio301228 activity)
    {
        audio = activity;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

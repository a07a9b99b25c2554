/*
 * Removes dialog 3 from the given activity, then shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301269_ToastRunnable implements Runnable {
    /**
     * The activity that owns dialog 3 and also serves as the toast's context.
     */
    final Audio301269 outer;

    Audio301269_ToastRunnable(Audio301269 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes dialog 3 on the given activity, then shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301297_ToastRunnable implements Runnable {
    /**
     * Serves as both the owner of dialog 3 and the toast's context.
     */
    final Audio301297 audio;

    Audio301297_ToastRunnable(Audio301297 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

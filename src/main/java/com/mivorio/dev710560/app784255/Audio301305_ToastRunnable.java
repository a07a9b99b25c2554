/*
 * Ends a track info request without opening dialog 2: removes dialog 3 and shows the
 * unable_to_get_track_info string in a long toast on Audio301305.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301305_ToastRunnable
implements Runnable {
    final Audio301305 audio;


    Audio301305_ToastRunnable(Audio301305 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Closes dialog 3 first. The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * When run as a posted Runnable, removes dialog 3 and then shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301300_ToastRunnable implements Runnable {

    final Audio301300 audio;

    Audio301300_ToastRunnable(final Audio301300 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

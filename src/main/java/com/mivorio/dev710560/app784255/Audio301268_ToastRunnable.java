/*
 * Closes progress dialog 3 and shows a long toast saying that track info could not be fetched,
 * once the runnable runs.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301268_ToastRunnable implements Runnable {
    final Audio301268 audio;
    Audio301268_ToastRunnable(final Audio301268 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

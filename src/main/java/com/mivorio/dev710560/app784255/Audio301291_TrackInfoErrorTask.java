/*
 * Runnable that removes dialog 3 from the given Audio301291 and shows a long toast saying track
 * info could not be loaded.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301291_TrackInfoErrorTask implements Runnable {

    final Audio301291 audio;

    Audio301291_TrackInfoErrorTask(Audio301291 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

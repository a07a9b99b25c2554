/*
 * Runnable that closes the owner's dialog 3 and then shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301286_TrackInfoErrorTask
implements Runnable {
    final Audio301286 owner;

    Audio301286_TrackInfoErrorTask(Audio301286 audio301286) {
        this.owner = audio301286;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

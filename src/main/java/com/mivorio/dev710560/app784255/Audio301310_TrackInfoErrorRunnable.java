/*
 * When run, removes the owner's dialog 3 and then shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301310_TrackInfoErrorRunnable implements Runnable {
    /**
     * Serves both as the activity whose dialog is removed and as the toast's context.
     */
    final Audio301310 owner;

    Audio301310_TrackInfoErrorRunnable(Audio301310 audio301310) {
        owner = audio301310;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable that removes dialog 3 from its Audio301271 owner, then shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301271_ToastRunnable implements Runnable {
    final Audio301271 owner;

    Audio301271_ToastRunnable(Audio301271 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

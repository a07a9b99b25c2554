/*
 * Closes the owner's dialog 3 and shows a long error toast; Toast needs a thread with a Looper,
 * normally the UI thread.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301277ErrorRunnable implements Runnable {

    // Field summary
    final Audio301277 owner;

    // Constructor summary
    Audio301277ErrorRunnable(Audio301277 owner) {
        this.owner = owner;
    }

    // Implementation of Runnable

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

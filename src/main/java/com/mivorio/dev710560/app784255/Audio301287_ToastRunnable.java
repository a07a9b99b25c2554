/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301287_ToastRunnable implements Runnable {
    final Audio301287 owner;

    Audio301287_ToastRunnable(Audio301287 audio) {
        this.owner = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

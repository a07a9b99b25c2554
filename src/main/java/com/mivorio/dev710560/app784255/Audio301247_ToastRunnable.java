/*
 * Removes dialog 3 from its owner, then shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301247_ToastRunnable implements Runnable {

    /**
     * Also serves as the toast's Context.
     */
    final Audio301247 this$0;

    Audio301247_ToastRunnable(Audio301247 audio301247) {
        super();
        this$0 = audio301247;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is dismissed first; duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

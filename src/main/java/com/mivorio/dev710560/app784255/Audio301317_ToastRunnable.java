/*
 * Runnable that closes dialog 3 on its owner and shows a long toast, with the owner as context,
 * saying the track info could not be got.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301317_ToastRunnable implements Runnable {
    Audio301317_ToastRunnable(Audio301317 this$0) {
        this.this$0 = this$0;
    }

    final Audio301317 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * When run, it removes the owner's dialog 3 and then shows a long toast that track info is
 * unavailable, with the owner as the context.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

/**
 * Shows alert on failure.
 */
final class Audio301218_ToastRunnable implements Runnable {
    final Audio301218 owner;

    Audio301218_ToastRunnable(Audio301218 owner) {
        this.owner = owner;
    }

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		owner.removeDialog( 3 );
		
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}

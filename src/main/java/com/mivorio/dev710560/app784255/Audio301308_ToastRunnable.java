/*
 * Replaces progress dialog 3 with a long toast saying that the track info could not be fetched.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301308_ToastRunnable
		implements Runnable {
	Audio301308_ToastRunnable(final Audio301308 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio301308 owner;
}

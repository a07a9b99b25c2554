/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio301232 owner;
	
	TrackInfoFailedRunnable(Audio301232 ins) {
		owner = ins;
	}
	
	@Override
	public final void run() {
		// dialog 3: getting track info
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301299_ToastRunnable implements Runnable {
	final Audio301299 outer;

	Audio301299_ToastRunnable(Audio301299 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

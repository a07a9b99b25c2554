/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast on
 * Audio301240.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301240_ToastRunnable implements Runnable {
	final Audio301240 audio;

	Audio301240_ToastRunnable(final Audio301240 parent) {
		audio = parent;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

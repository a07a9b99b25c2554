/*
 * Removes dialog 3 from Audio301244 and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301244_ToastRunnable
	implements Runnable {
	Audio301244_ToastRunnable(Audio301244 mainActivity) {
		audio301244 = mainActivity;
	}

	private final Audio301244 audio301244;

	@Override
	public final void run() {
		audio301244.removeDialog(3);
		Toast.makeText(audio301244, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

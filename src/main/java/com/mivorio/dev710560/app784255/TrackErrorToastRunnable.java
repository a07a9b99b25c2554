/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class TrackErrorToastRunnable implements Runnable {
	final Audio301314 audio;
	TrackErrorToastRunnable(Audio301314 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

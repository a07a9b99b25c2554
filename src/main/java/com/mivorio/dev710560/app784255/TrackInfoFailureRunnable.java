/*
 * Closes dialog 3 and shows a long toast saying the track information could not be fetched.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio301213 audio;

	TrackInfoFailureRunnable(Audio301213 audio301213) {
		super();
		audio = audio301213;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be fetched. It
 * leaves metadataTask and the track info fields as they are.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio301261 activity;

	TrackInfoFailedTask(Audio301261 packet) {
		this.activity = packet;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Closes dialog 3 on its owner and shows a long toast saying the track info could not be fetched,
 * using the owner as the toast's context.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301309_ToastRunnable  implements Runnable  {
	
	final Audio301309 owner;

	Audio301309_ToastRunnable(final Audio301309 audio301309) {
		owner = audio301309;
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public final void run() {
		owner.removeDialog(3);
		final Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
		return;
	}

}

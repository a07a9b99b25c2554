/*
 * Dismisses progress dialog 3 and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301306_ToastRunnable implements Runnable {
	final Audio301306 owner;

	   Audio301306_ToastRunnable(Audio301306 ref) {
		     owner = ref; }
	@Override public final void run() {
    owner.removeDialog(3);
     Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); } }

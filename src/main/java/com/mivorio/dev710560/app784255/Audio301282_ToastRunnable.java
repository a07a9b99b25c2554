/*
 * Reports a failed track info fetch on owner by closing dialog 3 and showing a long toast with
 * owner as context.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301282_ToastRunnable
	implements Runnable
{
		Audio301282_ToastRunnable(Audio301282 audio301282)
	{
		owner = audio301282;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio301282 owner;
}

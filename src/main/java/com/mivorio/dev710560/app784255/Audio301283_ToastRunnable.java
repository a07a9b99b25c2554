/*
 * Ends a failed track info request on outer: removes dialog 3, then shows a long toast with outer
 * as context.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301283_ToastRunnable implements Runnable
{
	final Audio301283 outer;

	Audio301283_ToastRunnable(Audio301283 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Closes dialog 3 first. A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

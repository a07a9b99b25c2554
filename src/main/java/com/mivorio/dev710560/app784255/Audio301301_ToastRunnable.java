/*
 * Closes progress dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301301_ToastRunnable
implements Runnable
{
	final Audio301301 activity;

	Audio301301_ToastRunnable(Audio301301 audio301001)
	{
		activity = audio301001;
	}

	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that closes dialog 3 on its owner and shows a long toast, with the owner as context,
 * saying the track info could not be got.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301323_ToastRunnable
	implements Runnable
{

	final Audio301323 owner;
	
	Audio301323_ToastRunnable(Audio301323 audio301323)
	{
		super();
		owner = audio301323;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

/*
 * Runnable that closes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301246_ToastRunnable implements Runnable
{
	final Audio301246 owner;
	
	Audio301246_ToastRunnable(Audio301246 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();						
	}
}

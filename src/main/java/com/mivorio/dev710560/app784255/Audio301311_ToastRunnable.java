/*
 * Runnable that first removes the owner's dialog 3, then shows a long toast with the
 * unable_to_get_track_info text, using the owner as context.
 */
package com.mivorio.dev710560.app784255;

import android.widget.Toast;

final class Audio301311_ToastRunnable implements Runnable {
	// Outer class reference
	final Audio301311 owner;
	
    // Constructor
    Audio301311_ToastRunnable(Audio301311 audio301311) {
        owner = audio301311;
    }
    
    // Methods
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

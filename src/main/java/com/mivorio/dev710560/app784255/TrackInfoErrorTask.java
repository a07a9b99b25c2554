package com.mivorio.dev710560.app784255;

import android.widget.Toast;

/**
	 * Runnable that will be passed to the UI thread, to report that track
	 * information could not be retrieved.
	 */
	final class TrackInfoErrorTask implements Runnable {
		// The enclosing Audio301252 instance.
		private final Audio301252 owner;
	   	
	   	/**
		 * Creates a new TrackInfoErrorTask.
		 * @param owner The enclosing Audio301252 instance.
		 */
		TrackInfoErrorTask(Audio301252 owner) {
			this.owner = owner;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public final void run() {
			owner.removeDialog(3);
			
	    	// Only the progress dialog and a toast; the track info fields and showingTrackInfo are
	    	// left unchanged.
	    	Toast.makeText(owner, R.string.unable_to_get_track_info, 
	    		Toast.LENGTH_LONG).show();
		}
	}

package com.mivorio.dev710560.app784255;

/**
	 * Runnable that will be passed to the UI thread, to show track information
	 * using the track item's own title and description as a fallback.
	 */
	final class TrackInfoFallbackTask implements Runnable {
		// The enclosing Audio301252 instance.
		private final Audio301252 owner;
		
		// The track item to be displayed.
		private final AudioItem track;
	   	
	   	/**
		 * Creates a new TrackInfoFallbackTask.
		 * @param owner The enclosing Audio301252 instance.
		 * @param track The track item to be displayed.
		 */
		TrackInfoFallbackTask(Audio301252 owner, AudioItem track) {
			this.owner = owner;
			this.track = track;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public final void run() {
			owner.removeDialog(3);
	    	owner.trackInfoTask = null;

	    	owner.gettingTrackItem = null;
	    	
	    	// Every metadata field other than title and description is blanked so nothing from a
	    	// previously shown track remains.
	    	owner.trackInfoTitle = track.title;
	    	owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
	    	owner.trackInfoShoutcast = "";
	    	owner.trackInfoDescription = track.description;
	    	
	    	owner.trackInfoScrollY = 0;
	    	
	    	owner.showingTrackInfo = true;
	    	
	    	owner.showDialog(2);
		}
	}

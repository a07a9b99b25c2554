package com.mivorio.dev710560.app784255;

	/**
    * Callback that permits resolution of track metadata in a deferred manner.
    */
   final class ResolveCallback implements MetadataTask.DownloadListener {
   	// The play list track item.
   	private final AudioItem track;
   	
   	// The enclosing Audio301252 instance.
   	final private Audio301252 owner;
   	
   	/**
   	 * Creates a new ResolveCallback for the given track item.
   	 * @param owner The enclosing Audio301252 instance.
   	 * @param track The track to which track information will be resolved.
   	 */
   	ResolveCallback(Audio301252 owner, AudioItem track) {
   		this.owner =owner;  		
   		this.track = track;
   	}
   	
   	/**
    	 * Callback fired when track metadata has successfully been resolved.
    	 * @param tMeta Resolved track information.
    	 */
    	@Override
    	public final void onMetadataLoaded(TrackMetadata tMeta)
    	{
    		// Display the successfully-retrieved track.
    		owner.showTrackInfoDialog(track, tMeta);
    	}

   	/**
   	 * Callback fired when track metadata has caused an exception or non-OK response.
   	 * @param response The response from the metadata API.
   	 * @param statusCode The status code.
   	 */
		@Override
		public final void onError(String response, int statusCode) {
			// Only codes -3 and -1 store the response in owner.lastBad7Html; any other code is
			// ignored. No dialog is shown on any error.
			switch (statusCode) {
				case -3:
				case -1: {
					owner.lastBad7Html = response;
					break;
				}
			}
		}
   }

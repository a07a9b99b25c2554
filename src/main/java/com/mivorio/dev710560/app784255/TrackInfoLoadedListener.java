package com.mivorio.dev710560.app784255;

/**
 * Fills the owner's track info fields, then shows dialog 2. Title and description always come from
 * the track item.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
   // The enclosing Audio301252 instance.
   private final Audio301252 owner;
   
   // The track item to be displayed.
   private final AudioItem track;
	   	
   /**
	 * Creates a new TrackInfoLoadedListener.
	 * @param owner The enclosing Audio301252 instance.
	 * @param track The track item to be displayed.
	 */
	TrackInfoLoadedListener(Audio301252 owner, AudioItem track) {
		this.owner = owner;
		this.track = track;
	}
	
	/**
     * Callback fired when track information has been retrieved.
     * @param tInfo The retrieved track info, or null.
     */
    @Override
    public final void onTrackInfo(TrackInfo tInfo)
    {
    	owner.removeDialog(3);
    	owner.trackInfoTask = null;
    	
    	owner.trackInfoTitle = track.title;
    	// tInfo supplies only artist, album and year; when it is null these are blanked so values
    	// from an earlier track are not shown.
    	if (tInfo != null) {
    		owner.trackInfoArtist = tInfo.artist;
    		owner.trackInfoAlbum = tInfo.album;
    		owner.trackInfoYear = tInfo.year;
    	}
    	else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = track.description;
    	
    	// Views are updated before showDialog so the dialog opens with the new values.
    	owner.trackInfoScrollY = 0;
    	
    	owner.showingTrackInfo = true;
    	
    	owner.gettingTrackItem = null;
    	
    	owner.showDialog(2);    
    }
}

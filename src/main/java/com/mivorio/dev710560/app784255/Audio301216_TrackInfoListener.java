/*
 * Handles a finished track info lookup for one row. It removes dialog 3, stops refresh progress,
 * and copies the row's title and description plus the result's artist, album and year into the
 * owner's trackInfo fields. It then marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

/**
 * Shows track info.  
 */
final class Audio301216_TrackInfoListener implements TrackInfoListener {
    final Audio301216 owner;
	final AudioItem item;

	Audio301216_TrackInfoListener(Audio301216 owner, AudioItem item) {
	    this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev710560.app784255.TrackInfoListener#onTrackInfo(com.mivorio.dev710560.app784255.TrackInfo)
	 */
	@Override
	public void onTrackInfo( TrackInfo trackInfo ) {
		owner.removeDialog( 3 );

		owner.stopRefreshProgress();

		// set track info
		owner.trackInfoTitle = item.title;
		// A null result is not treated as a failure: the dialog still opens, with artist, album
		// and year left empty.
		if( trackInfo != null ) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;	
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
	
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		// show track info
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog( 2 );
	}
}

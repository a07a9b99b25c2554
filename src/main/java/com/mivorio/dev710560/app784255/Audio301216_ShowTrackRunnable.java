package com.mivorio.dev710560.app784255;

/**
 * Shows basic track info (title only), without going online.
 */
final class Audio301216_ShowTrackRunnable implements Runnable {
    final Audio301216 owner;
    final AudioItem item;

	Audio301216_ShowTrackRunnable(Audio301216 owner, AudioItem item) {
	    this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Uses no lookup result. Artist, album, year and Shoutcast are always cleared, so values
		// from an earlier track never appear.
		owner.removeDialog( 3 );
		
		owner.stopRefreshProgress();

		owner.pendingTrackInfoItem = null;

		// set minimal track info
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}

/*
 * Closes dialog 3 on its owner and opens dialog 2, first clearing the pending load. It resets the
 * owner's info fields to the captured item's title and description, with artist, album, genre and
 * comment blank and the scroll at the top.
 */
package com.mivorio.dev710560.app784255;

final class Audio301309_ShowTrackRunnable  implements Runnable  {
	
	final Audio301309 owner;

	final AudioItem item;

	Audio301309_ShowTrackRunnable(final Audio301309 audio301309, final AudioItem item_) {
		owner = audio301309;

		item = item_;
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoLoadTask = null;
		owner.pendingTrack = null;
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.infoScrollY = 0;
		owner.trackInfoShown = true;
		owner.showDialog(2);
		return;
	}

}

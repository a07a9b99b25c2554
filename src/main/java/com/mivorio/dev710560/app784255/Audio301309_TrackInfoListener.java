/*
 * Shows fetched track info for one captured item on its owner. It closes dialog 3, clears the
 * pending load, fills the owner's info fields from the item and the result, and opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301309_TrackInfoListener  implements TrackInfoListener  {
	
	final Audio301309 owner;

	final AudioItem item;

	Audio301309_TrackInfoListener(final Audio301309 audio301309, final AudioItem item_) {
		owner = audio301309;

		item = item_;
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public final void onTrackInfo(final TrackInfo data){
		owner.removeDialog(3);
		owner.infoLoadTask = null;
		owner.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre blank.
		if (data != null) {
			owner.infoArtist = data.artist;
			owner.infoAlbum = data.album;
			owner.infoGenre = data.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.infoScrollY = 0;
		owner.trackInfoShown = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}

}

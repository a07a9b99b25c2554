/*
 * Copies a finished track info lookup for one item into the owner's trackInfo fields and clears
 * the running task and pending track, after removing dialog 3 and before showing dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301279_TrackInfoListener implements TrackInfoListener {
	final Audio301279 owner;
	final AudioItem item;
	Audio301279_TrackInfoListener(Audio301279 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no earlier track's values stay on
		// screen.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}

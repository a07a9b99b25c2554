/*
 * Moves loaded track info into the owner's fields and opens info dialog 2 after removing progress
 * dialog 3. The owner's task and pending item are cleared along the way.
 */
package com.mivorio.dev710560.app784255;

final class Audio301308_TrackInfoListener
		implements TrackInfoListener {
	Audio301308_TrackInfoListener(final Audio301308 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = track.title;

		// A null result leaves artist, album and year as empty strings, so nothing stale from an
		// earlier track is shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}

	final Audio301308 owner;
	final AudioItem track;
}

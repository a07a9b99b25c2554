/*
 * Closes progress dialog 3 and clears the owner's task and pending item. It then opens info dialog
 * 2 showing only the track's title and description, with every other field blank and the scroll
 * reset.
 */
package com.mivorio.dev710560.app784255;

final class Audio301308_ShowTrackRunnable
		implements Runnable {
	Audio301308_ShowTrackRunnable(final Audio301308 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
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

	final Audio301308 owner;
	final AudioItem track;
}

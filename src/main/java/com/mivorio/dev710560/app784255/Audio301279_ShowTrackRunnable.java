/*
 * Fills owner's track info fields from one item after closing dialog 3, then shows dialog 2. Owner
 * holds all the state this runnable writes.
 */
package com.mivorio.dev710560.app784255;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is blanked.
 */
final class Audio301279_ShowTrackRunnable implements Runnable {
	final Audio301279 owner;
	final AudioItem item;
	Audio301279_ShowTrackRunnable(Audio301279 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Task and pending track are cleared first, so neither still points at a fetch when dialog
		// 2 opens.
		owner.trackInfoTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

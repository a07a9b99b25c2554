/*
 * Runnable that shows track info for Audio301240 from the item alone: it closes dialog 3, clears
 * metadataTask and pendingTrackItem, blanks artist, album and year, then opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301240_ShowTrackRunnable implements Runnable {
	final Audio301240 audio;
	final AudioItem item;

	Audio301240_ShowTrackRunnable(final Audio301240 parent, final AudioItem audioItem) {
		audio = parent;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2); // Info
	}
}

/*
 * Opens the track info dialog for one item without fetched metadata: it uses the item's title and
 * description, blanks the other fields, clears the pending task and item, then swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class TrackDialogRunnable implements Runnable {
	final Audio301314 audio;
	final AudioItem item;
	TrackDialogRunnable(Audio301314 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
	    audio.trackInfoTask = null;
	    audio.pendingTrackInfoItem = null;
	    audio.trackInfoTitle = item.title;
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	    audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
	    // The fields, including the scroll position, are set before showDialog so that dialog 2
	    // opens on the new values at the top.
	    audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
	    audio.showDialog(2);
	}
}

/*
 * Runnable that closes dialog 3 and clears the activity's running fetch and waiting item. It then
 * fills the track fields from the item alone, with artist, album, genre and comment blank, and
 * shows dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301299_ShowTrackRunnable implements Runnable {
	final Audio301299 outer;
	final AudioItem item;

	Audio301299_ShowTrackRunnable(Audio301299 activity, AudioItem i) {
		outer = activity;
		item = i;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;

		// Each new showing starts scrolled to the top.
		outer.trackInfoScrollY = 0;
		
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}

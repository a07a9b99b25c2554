/*
 * Callback that copies one fetch result onto the activity's track fields, then closes dialog 3 and
 * opens dialog 2. Title and description always come from the item, never from the result.
 */
package com.mivorio.dev710560.app784255;

final class Audio301299_TrackInfoListener implements TrackInfoListener {
	final Audio301299 outer;
	final AudioItem item;

	Audio301299_TrackInfoListener(Audio301299 activity, AudioItem i) {
		outer = activity;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;

		outer.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre left blank.
		if (result != null) {
			outer.trackArtist = result.artist;
			outer.trackAlbum = result.album;
			outer.trackGenre = result.genre;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		
		// Only artist, album and genre are read from the result; comment is blanked on every call.
		outer.trackComment = "";
		outer.trackDescription = item.description;

		outer.trackInfoScrollY = 0;
		
		outer.trackInfoReady = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}
}

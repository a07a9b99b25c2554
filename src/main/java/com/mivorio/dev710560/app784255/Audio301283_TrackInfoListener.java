/*
 * Copies a finished track info lookup for one item into the owner's trackInfo fields and clears
 * the task and waiting item, after removing dialog 3 and before showing dialog 2 from the top.
 */
package com.mivorio.dev710560.app784255;

final class Audio301283_TrackInfoListener implements TrackInfoListener
{
	final Audio301283 outer;
	final AudioItem item;

	Audio301283_TrackInfoListener(Audio301283 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty rather than holding a previous track's
		// values.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	}
}

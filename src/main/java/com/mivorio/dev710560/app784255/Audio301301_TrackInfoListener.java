/*
 * Receives loaded track info for one item and copies it into the activity's info fields. Progress
 * dialog 3 is closed first and info dialog 2 is opened last, once every field is set.
 */
package com.mivorio.dev710560.app784255;

final class Audio301301_TrackInfoListener
implements TrackInfoListener
{
	final Audio301301 activity;
	final AudioItem item;
	
	Audio301301_TrackInfoListener(Audio301301 audio301001, AudioItem audioitem)
	{
		activity = audio301001;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from a track shown earlier never
		// carry over into this dialog.
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(2);
	}
}

/*
 * Callback for a track-info lookup on one AudioItem. It closes dialog 3, clears the owner's task
 * and sets the track-info fields, with artist, album and year from the result and title and
 * description from the item. It then clears the pending item and shows dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301323_TrackInfoListener
	implements com.mivorio.dev710560.app784255.TrackInfoListener
{

	final AudioItem item;
	final Audio301323 owner;
	
	Audio301323_TrackInfoListener(Audio301323 audio301323, AudioItem audioitem)
	{
		super();
		owner = audio301323;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		
		// A null result still shows dialog 2, with the three fields set to empty strings.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}

}

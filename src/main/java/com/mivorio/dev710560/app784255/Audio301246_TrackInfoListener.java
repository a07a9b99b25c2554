/*
 * Receives a track-info result for one item. It closes the owner's dialog 3, copies the item's
 * title and description and any artist, album and year into the owner's fields, then opens dialog
 * 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301246_TrackInfoListener implements TrackInfoListener
{
	final Audio301246 owner;
	final AudioItem item;
	
	Audio301246_TrackInfoListener(Audio301246 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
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
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}

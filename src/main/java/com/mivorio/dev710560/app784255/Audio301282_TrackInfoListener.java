/*
 * Moves a finished track info lookup for one item into the owner's info fields and clears the task
 * and pending track, after removing dialog 3 and before showing dialog 2 scrolled to the top.
 */
package com.mivorio.dev710560.app784255;

final class Audio301282_TrackInfoListener
	implements TrackInfoListener
{
	final Audio301282 owner;
	final AudioItem item;
	Audio301282_TrackInfoListener(Audio301282 audio301282, AudioItem audioitem)
	{
		owner = audio301282;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.infoLoadTask = null;
		owner.infoTitle = item.title;
		// With a null result, artist, album and year become empty, so nothing from a previous
		// track remains.
		if(trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoYear = trackinfo.year;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}

/*
 * Runnable that, for one AudioItem, closes dialog 3, clears the owner's task and pending item, and
 * fills the track-info fields before showing dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301323_ShowTrackRunnable
	implements Runnable
{

	final Audio301323 owner;
	final AudioItem item;
	
	Audio301323_ShowTrackRunnable(Audio301323 audio301323, AudioItem audioitem)
	{
		super();
		owner = audio301323;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Only title and description come from the item, so the rest are reset to empty strings.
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

/*
 * Runs when track info could not be read. It closes dialog 3 and clears the pending task and item.
 * It then fills the info fields with just the item's title and description, blanks the others,
 * resets the scroll and opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301301_ShowTrackRunnable
implements Runnable
{
	final Audio301301 activity;
	final AudioItem item;
	
	Audio301301_ShowTrackRunnable(Audio301301 audio301001, AudioItem audioitem)
	{
		activity = audio301001;
		item = audioitem;
	}

	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}

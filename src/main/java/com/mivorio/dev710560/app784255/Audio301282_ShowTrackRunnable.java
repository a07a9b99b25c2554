/*
 * Runnable that opens dialog 2 for an item with no looked-up details: it removes dialog 3, clears
 * the task and pending track, keeps the item's title and description, and blanks artist, album,
 * year and shoutcast.
 */
package com.mivorio.dev710560.app784255;

final class Audio301282_ShowTrackRunnable
	implements Runnable
{
	final Audio301282 owner;
	final AudioItem item;
	Audio301282_ShowTrackRunnable(Audio301282 audio301282, AudioItem audioitem)
	{
		owner = audio301282;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.infoLoadTask = null;
		owner.pendingTrack = null;
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

/*
 * Runnable that closes the owner's dialog 3, fills the owner's track-info fields from the item's
 * title and description with artist, album, year and shoutcast blank, and then opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301246_ShowTrackRunnable implements Runnable
{
	final Audio301246 owner;
	final AudioItem item;
		
	Audio301246_ShowTrackRunnable(Audio301246 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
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

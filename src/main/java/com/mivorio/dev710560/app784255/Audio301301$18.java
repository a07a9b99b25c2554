package com.mivorio.dev710560.app784255;

final class Audio301301$18
implements Runnable
{
	final Audio301301 activity;
	final AudioItem item;
	
	Audio301301$18(Audio301301 audio301001, AudioItem audioitem)
	{
		activity = audio301001;
		item = audioitem;
	}

	
	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description; every other field is blanked
		// so no earlier track's values remain.
		activity.removeDialog(3);
		Audio301301.access$5100(activity);
		Audio301301.access$5300(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio301301.access$4900(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}

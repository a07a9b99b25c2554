/*
 * Runnable that opens dialog 2 for an item with no looked-up details: it removes dialog 3, drops
 * the task and waiting item, keeps title and description, blanks the rest and resets the scroll.
 */
package com.mivorio.dev710560.app784255;

final class Audio301283_ShowTrackRunnable implements Runnable
{
	final Audio301283 outer;
	final AudioItem item;

	Audio301283_ShowTrackRunnable(Audio301283 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

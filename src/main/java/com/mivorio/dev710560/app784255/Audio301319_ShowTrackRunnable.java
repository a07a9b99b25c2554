/*
 * Runnable that, for one AudioItem, closes dialog 3, clears the owner's track-info task and
 * pending item, and fills the owner's track-info fields before showing dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301319_ShowTrackRunnable
implements Runnable
{

    Audio301319_ShowTrackRunnable(Audio301319 audio301319, AudioItem audioitem)
    {
        owner = audio301319;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Only title and description come from the item, so the other fields are reset to empty
        // strings.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio301319 owner;
    final AudioItem item;
}

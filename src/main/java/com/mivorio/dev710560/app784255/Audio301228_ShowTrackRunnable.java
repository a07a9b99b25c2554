/*
 * Runnable that ends a track-info lookup using only the item itself: it closes dialog 3, clears
 * the activity's task and pending item, and opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301228_ShowTrackRunnable
    implements Runnable
{

    final Audio301228 audio;
    final AudioItem item;

    Audio301228_ShowTrackRunnable(Audio301228 activity, AudioItem trackInfoTrackItem)
    {
        audio = activity;
        item = trackInfoTrackItem;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Fields this path has no data for get empty strings, not null.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

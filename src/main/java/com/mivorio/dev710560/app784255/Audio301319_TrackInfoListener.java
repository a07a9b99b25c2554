/*
 * Callback for a track-info lookup on one AudioItem. It closes dialog 3 and clears the owner's
 * task, then takes artist, album and year from the result, and title and description from the
 * item. It then clears the pending item and shows dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301319_TrackInfoListener
implements TrackInfoListener
{

    Audio301319_TrackInfoListener(Audio301319 audio301319, AudioItem audioitem)
    {
        owner = audio301319;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year set to empty strings.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }

    final Audio301319 owner;
    final AudioItem item;
}

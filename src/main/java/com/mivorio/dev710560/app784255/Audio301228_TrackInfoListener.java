/*
 * Callback that ends a track-info lookup on Audio301228: it closes dialog 3, clears the running
 * task and pending item, fills the activity's track-info fields and opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301228_TrackInfoListener implements TrackInfoListener {
    final Audio301228 audio;
    final AudioItem item;

    Audio301228_TrackInfoListener(Audio301228 activity, AudioItem trackInfoTrackItem) {
        audio = activity;
        item = trackInfoTrackItem;
    }

    @Override
    public void onTrackInfo(TrackInfo result) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog: artist, album and year become empty strings, while
        // title and description still come from the item.
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}

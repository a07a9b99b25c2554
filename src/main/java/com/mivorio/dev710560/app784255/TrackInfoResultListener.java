/*
 * Callback that receives fetched track info and fills the track info fields on Audio301291. It
 * closes dialog 3, clears the pending task and item, takes the title and description from the
 * item, and shows dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class TrackInfoResultListener implements TrackInfoListener {

    final Audio301291 audio;
    final AudioItem item;

    TrackInfoResultListener(Audio301291 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty strings, so the dialog still
        // opens with the item's own title and description.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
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

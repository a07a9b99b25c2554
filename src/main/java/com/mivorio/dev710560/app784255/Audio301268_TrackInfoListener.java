/*
 * Handles the result of a track-tag lookup for one item. It closes progress dialog 3, clears the
 * running task, and fills the activity's track-info fields: title and description come from the
 * item, and artist, album and year come from the result. It then opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301268_TrackInfoListener implements TrackInfoListener {
    final Audio301268 audio;
    final AudioItem item;
    Audio301268_TrackInfoListener(final Audio301268 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackData) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;

        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank instead of
        // failing.
        if (trackData != null) {
            audio.trackInfoArtist = trackData.artist;
            audio.trackInfoAlbum = trackData.album;
            audio.trackInfoYear = trackData.year;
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

/*
 * Receives a track-info lookup result and fills the audio screen's track-info fields before it
 * shows dialog 2. The title and description come from the item held since construction. Artist,
 * album and year come from the result, and the shoutcast text is always cleared.
 */
package com.mivorio.dev710560.app784255;

final class Audio301300_TrackInfoListener implements TrackInfoListener {

    final Audio301300 audio;
    final AudioItem item;

    Audio301300_TrackInfoListener(final Audio301300 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track_info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result leaves the three tag fields as empty strings rather than null, so the
        // dialog hides those rows.
        if (track_info != null) {
            audio.trackInfoArtist = track_info.artist;
            audio.trackInfoAlbum = track_info.album;
            audio.trackInfoYear = track_info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position and the flag are set before showDialog(2), so the dialog opens with this
        // track's data.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}

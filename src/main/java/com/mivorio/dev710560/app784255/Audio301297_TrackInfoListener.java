/*
 * Copies a finished track info lookup for one fixed item into an Audio301297 activity, then shows
 * the result dialog. It removes dialog 3 and clears trackInfoTask first, and calls showDialog(2)
 * last. A null result leaves artist, album and year empty, and the title and description always
 * come from the item.
 */
package com.mivorio.dev710560.app784255;

final class Audio301297_TrackInfoListener implements TrackInfoListener {
    final Audio301297 audio;
    final AudioItem item;

    Audio301297_TrackInfoListener(Audio301297 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if(trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set before pendingTrackInfoItem is cleared and showDialog runs.
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}

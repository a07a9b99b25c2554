/*
 * Copies loaded track info for one item into the fields of Audio301305. It also clears the pending
 * task and item, and swaps progress dialog 3 for info dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301305_TrackInfoListener
implements TrackInfoListener {
    final AudioItem item;
    final Audio301305 audio;


    Audio301305_TrackInfoListener(Audio301305 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // With a null result, artist, album and year become empty strings instead of keeping the
        // values of the track shown before. Title and description always come from the item
        // itself.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}

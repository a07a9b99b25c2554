package com.mivorio.dev710560.app784255;

/**
 * Gives the same fields as TrackInfoResultListener does with a null trackInfo. Here, though,
 * the pending item is cleared before the fields are set.
 */
final class Audio301291_TrackInfoFallbackTask implements Runnable {

    final Audio301291 audio;
    final AudioItem item;

    Audio301291_TrackInfoFallbackTask(Audio301291 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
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

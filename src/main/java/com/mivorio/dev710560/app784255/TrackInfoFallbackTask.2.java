package com.mivorio.dev710560.app784255;

/**
 * Gives the same fields as TrackInfoResultListener does with a null trackInfo. Here, though,
 * prepareTrackInfoDialog runs before the fields are set.
 */
final class TrackInfoFallbackTask implements Runnable {

    final Audio301291 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio301291 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoLabels();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}

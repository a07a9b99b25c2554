package com.mivorio.dev710560.app784255;

/**
 * Shows the track info dialog with only title and location. Every other field is cleared so
 * earlier values do not show.
 */
final class Audio301269$18 implements Runnable {
    final Audio301269 outer;
    final AudioItem item;

    Audio301269$18(Audio301269 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.releasePlayResult();
        outer.enableScreenSaver();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoDetails = "";
        outer.infoLocation = item.uri;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

package com.mivorio.dev710560.app784255;

/**
 * Shows the track info dialog with only title and description. Every other field is cleared so
 * earlier values do not show.
 */
final class Audio301269_ShowTrackRunnable implements Runnable {
    final Audio301269 outer;
    final AudioItem item;

    Audio301269_ShowTrackRunnable(Audio301269 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoDetails = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

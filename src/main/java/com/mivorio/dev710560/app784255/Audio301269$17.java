package com.mivorio.dev710560.app784255;

final class Audio301269$17 implements TrackInfoListener {
    final Audio301269 outer;
    final AudioItem item;

    Audio301269$17(Audio301269 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Removes dialog 3 before dialog 2 is shown. A null trackinfo clears artist, album and
        // genre, so values from an earlier track never appear.
        outer.removeDialog(3);
        outer.releasePlayResult();
        outer.infoTitle = item.title;
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoDetails = "";
        outer.infoLocation = item.uri;
        outer.prepareTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.enableScreenSaver();
        outer.showDialog(2);
    }
}

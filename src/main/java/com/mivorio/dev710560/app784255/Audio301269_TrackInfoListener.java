package com.mivorio.dev710560.app784255;

final class Audio301269_TrackInfoListener implements TrackInfoListener {
    final Audio301269 outer;
    final AudioItem item;

    Audio301269_TrackInfoListener(Audio301269 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Removes dialog 3 before dialog 2 is shown. A null trackinfo clears artist, album and
        // year, so values from an earlier track never appear.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.infoTitle = item.title;
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoDetails = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}

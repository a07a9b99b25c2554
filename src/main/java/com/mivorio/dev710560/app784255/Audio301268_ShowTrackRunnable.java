package com.mivorio.dev710560.app784255;

final class Audio301268_ShowTrackRunnable implements Runnable {
    final Audio301268 audio;
    final AudioItem item;
    Audio301268_ShowTrackRunnable(final Audio301268 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same dialog switch as the track-info listener but without track data. Here pendingTrackInfoItem
        // is cleared before the fields are filled.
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

package com.mivorio.dev710560.app784255;

final class Audio301300_ShowTrackRunnable implements Runnable {

    final Audio301300 audio;
    final AudioItem item;

    Audio301300_ShowTrackRunnable(final Audio301300 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Unlike the TrackInfoListener,
     * this clears the waiting item before the fields are set.
     */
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

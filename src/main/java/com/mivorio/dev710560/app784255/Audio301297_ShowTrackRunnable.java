package com.mivorio.dev710560.app784255;

final class Audio301297_ShowTrackRunnable implements Runnable {
    final Audio301297 audio;
    final AudioItem item;

    Audio301297_ShowTrackRunnable(Audio301297 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows the same dialog with only the item's title and description. Unlike the
        // loaded-info path, pendingTrackInfoItem is cleared here before the fields are set.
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

package com.mivorio.dev710560.app784255;

final class Audio301297$18 implements Runnable {
    final Audio301297 audio;
    final AudioItem item;

    Audio301297$18(Audio301297 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows the same dialog with only the item's title and description. Unlike the
        // loaded-info path, prepareTrackInfo runs here before the fields are set.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

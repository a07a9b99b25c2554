package com.mivorio.dev710560.app784255;

final class Audio301247$18 implements Runnable {

    final AudioItem val$trackItem;
    final Audio301247 this$0;

    Audio301247$18(Audio301247 audio301247, AudioItem audioitem) {
        super();
        this$0 = audio301247;
        val$trackItem = audioitem;
    }

    @Override
    public final void run() {
        // Same display as when no track info is returned: every field except title and description
        // is cleared before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio301247.access$5100(this$0);
        Audio301247.access$5300(this$0);
        this$0.trackTitle = val$trackItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$trackItem.description;
        Audio301247.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

package com.mivorio.dev710560.app784255;

final class Audio301247$17 implements TrackInfoListener {

    final AudioItem val$trackItem;
    final Audio301247 this$0;

    Audio301247$17(Audio301247 audio301247, AudioItem audioitem) {
        super();
        this$0 = audio301247;
        val$trackItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio301247.access$5100(this$0);
        this$0.trackTitle = val$trackItem.title;
        // Without track info the artist, album and year are cleared so values from a previous
        // track are not shown.
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$trackItem.description;
        Audio301247.access$4900(this$0);
        // Set before showDialog(2) so the flag is already true while the dialog is built.
        this$0.showingTrackInfo = true;
        Audio301247.access$5300(this$0);
        this$0.showDialog(2);
    }
}

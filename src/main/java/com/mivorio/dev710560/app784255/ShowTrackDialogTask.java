package com.mivorio.dev710560.app784255;

final class ShowTrackDialogTask
implements Runnable {
    final Audio301286 owner;
    final AudioItem item;

    ShowTrackDialogTask(Audio301286 audio301286, AudioItem audioItem) {
        this.owner = audio301286;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio301286.access$5100(this.owner);
        Audio301286.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio301286.access$4900(this.owner);
        this.owner.trackInfoVisible = true;
        this.owner.showDialog(2);
    }
}

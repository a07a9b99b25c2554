/*
 * When run, closes dialog 3 and opens dialog 2 for the given item, clearing the owner's pending
 * track-info task and item and filling its track-info fields from the item alone.
 */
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
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // Only title and description come from the item; the other tag fields are blanked and
        // scrolling resets to the top.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoVisible = true;
        this.owner.showDialog(2);
    }
}

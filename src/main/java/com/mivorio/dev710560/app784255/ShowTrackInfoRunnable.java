/*
 * Shows track info without a lookup: it removes dialog 3, clears the pending state, and fills only
 * the item's title and description, leaving the other fields blank. It then resets the scroll
 * position and shows dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio301255 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio301255 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

}

/*
 * Runnable that removes dialog 3 and shows dialog 2 for one item without looked-up data. It clears
 * the owner's fetch task and pending item, takes title and description from the item, and blanks
 * artist, album, year and shoutcast text.
 */
package com.mivorio.dev710560.app784255;

final class Audio301287_ShowTrackRunnable implements Runnable {
    final Audio301287 owner;
    final AudioItem val$item;

    Audio301287_ShowTrackRunnable(Audio301287 audio, AudioItem audioItem) {
        this.owner = audio;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoFetchTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.val$item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        // Each newly shown item starts scrolled to the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

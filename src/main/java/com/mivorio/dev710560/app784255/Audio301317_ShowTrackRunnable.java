/*
 * Runnable that, for one AudioItem, closes dialog 3, clears the owner's current task and pending
 * item, and fills the owner's track-info fields before showing dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301317_ShowTrackRunnable implements Runnable {
    Audio301317_ShowTrackRunnable(Audio301317 this$0, com.mivorio.dev710560.app784255.AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    final Audio301317 this$0;
    final com.mivorio.dev710560.app784255.AudioItem item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = item.title;
        // Only title and description come from the item, so artist, album, year and shoutcast are
        // reset to empty strings.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

/*
 * Runnable that closes the owner's dialog 3 and clears its pending task and item. It fills the
 * track-info fields from the item's title and description, leaves the other fields blank, and
 * opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301247_ShowTrackRunnable implements Runnable {

    final AudioItem val$trackItem;
    final Audio301247 this$0;

    Audio301247_ShowTrackRunnable(Audio301247 audio301247, AudioItem audioitem) {
        super();
        this$0 = audio301247;
        val$trackItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$trackItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$trackItem.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog's preparation reads the new state.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

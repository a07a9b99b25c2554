/*
 * Shows track info for an item using only its own text: closes dialog 3, clears the owner's
 * pending task and item, resets the scroll position and opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301277ShowTrackRunnable implements Runnable {

    // Field summary
    final Audio301277 owner;
    final AudioItem item;

    // Constructor summary
    Audio301277ShowTrackRunnable(final Audio301277 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Implementation of Runnable

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.infoTitle = item.title;
        // Only the item's own title and description are shown.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.infoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

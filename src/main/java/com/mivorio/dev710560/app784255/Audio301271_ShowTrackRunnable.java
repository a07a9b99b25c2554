/*
 * Closes owner's dialog 3 and opens dialog 2 for one item, filled only from the item's title and
 * description. Owner holds all the state; this runnable only writes to it, with showDialog(2) as
 * the last step.
 */
package com.mivorio.dev710560.app784255;

/**
 * Shows dialog 2 for item without track info, blanking every track field.
 */
final class Audio301271_ShowTrackRunnable implements Runnable {
    final Audio301271 owner;
    final AudioItem item;

    Audio301271_ShowTrackRunnable(Audio301271 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Both fetch fields are cleared before dialog 2 opens, so neither still points at a
        // request.
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.detailTitle = item.title;
        owner.detailArtist = "";
        owner.detailAlbum = "";
        owner.detailYear = "";
        owner.detailComment = "";
        owner.detailDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingDetails = true;
        owner.showDialog(2);
    }
}

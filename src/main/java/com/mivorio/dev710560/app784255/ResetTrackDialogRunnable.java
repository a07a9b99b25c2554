/*
 * Closes dialog 3 and opens dialog 2 on the owner with only the item's title and URI. It blanks
 * the artist, album, genre and comment, resets the scroll position, and clears the pending lookup
 * task and item.
 */
package com.mivorio.dev710560.app784255;

final class ResetTrackDialogRunnable implements Runnable {
    final Audio301310 owner;
    final AudioItem item;

    ResetTrackDialogRunnable(Audio301310 audio301310,
            AudioItem audioItem) {
        owner = audio301310;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.uri;
        owner.infoScrollY = 0;
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}

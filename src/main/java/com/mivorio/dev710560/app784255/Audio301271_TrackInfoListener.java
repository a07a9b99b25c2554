/*
 * Turns the result of a track info fetch for one item into owner's detail fields, then replaces
 * dialog 3 with dialog 2. Title and description always come from the item. Artist, album and year
 * come from the fetched info when there is any.
 */
package com.mivorio.dev710560.app784255;

final class Audio301271_TrackInfoListener implements TrackInfoListener {
    final Audio301271 owner;
    final AudioItem item;

    Audio301271_TrackInfoListener(Audio301271 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before filling owner's detail fields from this item and showing dialog
        // 2.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.detailTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier item are not
        // kept.
        if (trackInfo != null) {
            owner.detailArtist = trackInfo.artist;
            owner.detailAlbum = trackInfo.album;
            owner.detailYear = trackInfo.year;
        } else {
            owner.detailArtist = "";
            owner.detailAlbum = "";
            owner.detailYear = "";
        }
        owner.detailComment = "";
        owner.detailDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingDetails = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}

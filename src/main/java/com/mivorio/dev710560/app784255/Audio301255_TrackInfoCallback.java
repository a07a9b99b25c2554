/*
 * When track info arrives, this callback removes dialog 3 and clears the owner's pending task and
 * item. It then fills the owner's track-info fields from the item and the info, or blanks them
 * when info is null. Finally it resets the scroll position and shows dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301255_TrackInfoCallback implements TrackInfoListener {
    final Audio301255 owner;
    final AudioItem item;

    Audio301255_TrackInfoCallback(Audio301255 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;

        this.owner.trackInfoTitle = this.item.title;
        // A null info still opens dialog 2, showing only the item's title and description.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
    }
}

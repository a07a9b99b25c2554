/*
 * Fills the owner's track info fields when a lookup for one item finishes, then removes dialog 3
 * and shows dialog 2. Title and description are taken from the item itself; artist, album and year
 * come from the result, or become empty strings when the result is null.
 */
package com.mivorio.dev710560.app784255;

final class Audio301286_TrackInfoListener implements TrackInfoListener {
    final Audio301286 owner;
    final AudioItem item;

    Audio301286_TrackInfoListener(Audio301286 audio301286, AudioItem audioItem) {
        this.owner = audio301286;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoVisible = true;
        // The pending item is cleared only after every field has been set.
        this.owner.pendingTrackInfoItem = null;
        this.owner.showDialog(2);
    }
}

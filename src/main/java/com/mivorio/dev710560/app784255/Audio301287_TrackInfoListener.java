/*
 * Fills the owner's track info fields when a lookup for one item completes, then removes dialog 3
 * and shows dialog 2 with showingTrackInfo set. Title and description always come from the item,
 * and the shoutcast text is always blanked.
 */
package com.mivorio.dev710560.app784255;

final class Audio301287_TrackInfoListener implements TrackInfoListener {
    final Audio301287 owner;
    final AudioItem val$item;

    Audio301287_TrackInfoListener(Audio301287 audio, AudioItem audioItem) {
        this.owner = audio;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev710560.app784255.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoFetchTask = null;
        this.owner.trackInfoTitle = this.val$item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // instead of keeping earlier values.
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
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackInfoItem = null;
        this.owner.showDialog(2);
    }
}

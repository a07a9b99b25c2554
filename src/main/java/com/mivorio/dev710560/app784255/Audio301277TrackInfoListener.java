package com.mivorio.dev710560.app784255;

/**
 * Fills the owner's track fields from fetched info for one item, then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio301277TrackInfoListener implements TrackInfoListener {

    // Field summary
    final Audio301277 owner;
    final AudioItem item;

    // Constructor summary
    Audio301277TrackInfoListener(Audio301277 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Implementation of TrackInfoListener

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.infoTitle = item.title;
        // Null info clears artist, album and year so values from an earlier track do not remain.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.infoScrollY = 0;
        // Set before showDialog so the dialog finds the fields ready.
        owner.showingTrackInfo = true;

        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}

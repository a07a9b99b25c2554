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
        Audio301277.saveAndClearAudioItemTrackInfo(owner);
        owner.trackTitle = item.title;
        // Null info clears artist, album and genre so values from an earlier track do not remain.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackGenre = info.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackDate = "";
        owner.trackDescription = item.description;
        Audio301277.setShowTrackInfoViewLabelControls(owner);
        // Set before showDialog so the dialog finds the fields ready.
        owner.trackInfoReady = true;

        Audio301277.setTrackInfoViewAspectRatio(owner);
        owner.showDialog(2);
    }
}

package com.mivorio.dev710560.app784255;

/**
 * Shows the item's own title and description without fetching track info.
 */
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
        Audio301277.saveAndClearAudioItemTrackInfo(owner);
        Audio301277.setTrackInfoViewAspectRatio(owner);
        owner.trackTitle = item.title;
        // Only the item's own title and description are shown.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackDate = "";
        owner.trackDescription = item.description;
        Audio301277.setShowTrackInfoViewLabelControls(owner);
        // Set before showDialog so the dialog treats the fields as ready.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}

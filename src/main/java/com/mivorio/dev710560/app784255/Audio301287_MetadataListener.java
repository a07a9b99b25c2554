/*
 * Receives the result of a metadata download for one item. A loaded result is handed, with that
 * item, to the owner's showTrackInfo. An error matters only for codes -1 and -3, which store the
 * given string in the owner's lastBadHtml.
 */
package com.mivorio.dev710560.app784255;

final class Audio301287_MetadataListener implements MetadataTask.DownloadListener {
    final Audio301287 owner;
    final AudioItem val$item;

    Audio301287_MetadataListener(Audio301287 audio, AudioItem audioItem) {
        this.owner = audio;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev710560.app784255.MetadataTask.DownloadListener
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.owner.showTrackInfo(this.val$item, metadata);
    }

    @Override // com.mivorio.dev710560.app784255.MetadataTask.DownloadListener
    public final void onError(String homePageRequired, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = homePageRequired;
                return;
            // Any other error code is dropped and leaves the owner unchanged.
            default:
                return;
        }
    }
}

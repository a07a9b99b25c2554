/*
 * Passes metadata results to the owner together with the item this handler was built for, and
 * stores the error messages whose id is -3 or -1 on the owner.
 */
package com.mivorio.dev710560.app784255;

final class TrackLoadHandler implements
        MetadataTask.DownloadListener {
    final Audio301310 owner;

    final AudioItem item;

    TrackLoadHandler(Audio301310 audio301310,
            AudioItem audioItem) {
        owner = audio301310;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata mediaResult) {
        owner.onMetadataResult(item, mediaResult);
    }

    @Override
    public final void onError(String errorMessage,
            int id) {
        // Any other id is dropped, so the previous lastErrorMessage stays in place.
        switch (id) {
            case -3:
            case -1:
                owner.lastErrorMessage = errorMessage;
                break;
        }
    }
}

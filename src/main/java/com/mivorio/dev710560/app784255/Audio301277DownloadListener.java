/*
 * Passes the result of a metadata download for one AudioItem back to its owning Audio301277:
 * loaded metadata goes to showTrackInfo, and for two error codes the message is stored on the
 * owner.
 */
package com.mivorio.dev710560.app784255;

final class Audio301277DownloadListener implements MetadataTask.DownloadListener {

    // Field Summary
    final Audio301277 owner;
    final AudioItem item;

    // Constructor summary
    Audio301277DownloadListener(final Audio301277 owner,
                                final AudioItem theItem) {
        this.owner = owner;
        this.item = theItem;
    }

    // Implementation of MetadataTask.DownloadListener

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String message, final int errorStatusCode) {
        // Only these error codes keep the message.
        switch (errorStatusCode) {
            case -3:
            case -1: {
                // Overwrites any message stored earlier; all other codes leave lastBadHtml
                // unchanged.
                owner.lastBadHtml = message;
            } break;
            default:
        }
    }
}

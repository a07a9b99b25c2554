/*
 * Receives MetadataTask download results for one item, passing loaded metadata to the owner's
 * showTrackInfo and keeping the returned HTML for certain errors.
 */
package com.mivorio.dev710560.app784255;

final class TrackLoadListener implements MetadataTask.DownloadListener {
    final Audio301286 owner;
    final AudioItem item;

    TrackLoadListener(Audio301286 audio301286, AudioItem audioItem) {
        this.owner = audio301286;
        this.item = audioItem;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Codes -3 and -1 share one case through fall-through and keep the HTML on the owner;
        // other codes are ignored.
        switch (errorCode) {
            case -3: 
            case -1: {
                this.owner.lastBadHtml = html;
            }
        }
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }
}

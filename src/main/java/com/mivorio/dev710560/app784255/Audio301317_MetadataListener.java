/*
 * Relays the outcome of a metadata download for one audio item back to its Audio301317 owner. On
 * success the captured item and its metadata go to showTrackInfo; on failure only lastBadHtml can
 * change.
 */
package com.mivorio.dev710560.app784255;

final class Audio301317_MetadataListener implements MetadataTask.DownloadListener {
    Audio301317_MetadataListener(Audio301317 this$0, com.mivorio.dev710560.app784255.AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    final Audio301317 this$0;
    final com.mivorio.dev710560.app784255.AudioItem item;

    @Override
    public final void onMetadataLoaded(com.mivorio.dev710560.app784255.TrackMetadata metadata) {
        // The item comes from the constructor, not from the download, so each listener instance
        // serves exactly one item.
        this$0.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html,int id) {
        // Only failure ids -3 and -1 keep the returned html in lastBadHtml. All other failure ids
        // are ignored.
        switch(id) {
        case -3: 
        case -1: 
            this$0.lastBadHtml = html;
            return;

        default:
            return;
        }
    }
}

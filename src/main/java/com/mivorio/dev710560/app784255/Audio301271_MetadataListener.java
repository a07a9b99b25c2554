/*
 * Forwards a metadata download result for one audio item to its Audio301271 owner, pairing the
 * stored item with the loaded metadata.
 */
package com.mivorio.dev710560.app784255;

final class Audio301271_MetadataListener implements MetadataTask.DownloadListener {
    final Audio301271 owner;
    final AudioItem item;

    Audio301271_MetadataListener(Audio301271 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String msg, int result) {
        // Only codes -3 and -1 keep the message in metadataMessage; any other code is dropped.
        switch (result) {
            case -3:
            case -1:
                owner.metadataMessage = msg;
                break;
        }
    }
}

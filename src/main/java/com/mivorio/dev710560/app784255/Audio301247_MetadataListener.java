/*
 * Forwards a MetadataTask result for one track to the owner's showTrackInfo. On error codes -1 and
 * -3 it stores the message as the owner's lastBadHtml; it ignores all other codes.
 */
package com.mivorio.dev710560.app784255;

final class Audio301247_MetadataListener implements MetadataTask.DownloadListener {

    final AudioItem val$trackItem;
    final Audio301247 this$0;

    Audio301247_MetadataListener(Audio301247 audio301247, AudioItem audioitem) {
        super();
        this$0 = audio301247;
        val$trackItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        this$0.showTrackInfo(val$trackItem, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
        default:
            break;

        case -1:
        case -3:
            this$0.lastBadHtml = s;
            break;
        }
    }
}

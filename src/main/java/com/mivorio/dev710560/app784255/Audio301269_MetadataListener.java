/*
 * Relays the outcome of a metadata download to the Audio301269 instance that created this
 * listener. Loaded metadata goes to updateTrackInfo together with the stored item. An error
 * message is stored in errorMessage for codes -1 and -3, and any other code leaves it unchanged.
 */
package com.mivorio.dev710560.app784255;

final class Audio301269_MetadataListener implements MetadataTask.DownloadListener {
    final Audio301269 outer;
    final AudioItem item;

    Audio301269_MetadataListener(Audio301269 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata mediaResult) {
        outer.updateTrackInfo(item, mediaResult);
    }

    @Override
    public final void onError(String output, int code) {
        switch (code) {
            // Only these error codes keep the message
            case -3:
            case -1:
                outer.errorMessage = output;
                break;
        }
    }
}

/*
 * Receives the result of a metadata download for one audio item and passes it to the owning
 * activity. Loaded metadata goes to showTrackInfo for that item. Error codes -3 and -1 store the
 * response text in lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev710560.app784255;

final class Audio301268_MetadataListener implements MetadataTask.DownloadListener {
    final Audio301268 audio;
    final AudioItem item;
    Audio301268_MetadataListener(final Audio301268 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(final String badHtml, final int error) {
        switch (error) {
            case -3:
            case -1:
                // Keep the response text for these error codes
                audio.lastBadHtml = badHtml;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }
}

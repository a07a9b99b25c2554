/*
 * Passes the result of a metadata download back to the audio screen, so the metadata it loaded is
 * shown for the item held since construction.
 */
package com.mivorio.dev710560.app784255;

final class Audio301300_MetadataListener implements MetadataTask.DownloadListener {

    final Audio301300 audio;
    final AudioItem item;

    Audio301300_MetadataListener(final Audio301300 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String s, final int code) {
        switch (code) {
            default:
                break;
            // Only codes -1 and -3 store the string in lastBadHtml; every other code is dropped
            // without effect.
            case -1:
            case -3:
                audio.lastBadHtml = s;
                break;
        }
    }
}

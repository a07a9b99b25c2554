/*
 * Forwards one metadata download's outcome to an Audio301297 activity for a fixed item. Loaded
 * metadata goes to showTrackInfo, error codes -1 and -3 store the error data in lastBadHtml, and
 * any other code is ignored.
 */
package com.mivorio.dev710560.app784255;

final class Audio301297_MetadataListener implements MetadataTask.DownloadListener {
    final Audio301297 audio;
    final AudioItem item;

    Audio301297_MetadataListener(Audio301297 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String data, int error) {
        switch (error) {
            default:
                break;

            case -1:
            case -3:
                audio.lastBadHtml = data;
                break;
        }
    }
}

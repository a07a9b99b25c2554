package com.mivorio.dev710560.app784255;

import com.mivorio.dev710560.app784255.MetadataTask.DownloadListener;

/**
 * Listener that shows the fetched track info and keeps the content of failed fetches
 *
 */
final class Audio301291_TrackMetadataListener implements DownloadListener {

    final Audio301291 audio;
    final AudioItem item;

    Audio301291_TrackMetadataListener(Audio301291 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String content, int code) {
        // Only codes -3 and -1 keep the returned content in lastBadHtml. Other codes are ignored,
        // and results go to showTrackInfo.
        switch (code) {
            case -3:
            case -1:
                // keep the content returned with these error codes
                audio.lastBadHtml = content;
                break;
        }
    }

}

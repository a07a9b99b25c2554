/*
 * Routes a metadata download result for one item to the owning Audio301305, which shows it through
 * showTrackInfoDialog. On error, only codes -1 and -3 record the html.
 */
package com.mivorio.dev710560.app784255;

final class Audio301305_MetadataListener
implements MetadataTask.DownloadListener {
    final AudioItem item;
    final Audio301305 audio;


    Audio301305_MetadataListener(Audio301305 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata mediaResult) {
        this.audio.showTrackInfoDialog(this.item, mediaResult);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // only these error codes keep the returned text
        switch (errorCode) {
            // The default case returns early, so only -1 and -3 fall through past the switch to
            // the assignment below.
            default: {
                return;
            }
            case -1: 
            case -3: 
        }
        this.audio.lastBadHtml = html;
    }
}

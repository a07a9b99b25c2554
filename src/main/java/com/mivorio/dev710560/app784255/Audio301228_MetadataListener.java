/*
 * Passes a metadata download's outcome for one audio item back to the activity: loaded metadata
 * goes to showTrackInfo, and some error statuses store the failing file name in lastBadHtml.
 */
package com.mivorio.dev710560.app784255;

final class Audio301228_MetadataListener implements MetadataTask.DownloadListener {
    final Audio301228 audio;
    final AudioItem item;

    Audio301228_MetadataListener(Audio301228 activity, AudioItem trackInfoTrackItem) {
        audio = activity;
        item = trackInfoTrackItem;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata result) {
        // The item fixed at construction is passed along, so the result is shown against the track
        // it was requested for.
        audio.showTrackInfo(item, result);
    }

    @Override
    public void onError(String htmlFileName, int status) {
        // Only these two statuses record the file name. Every other error is ignored.
        switch(status) {
        case -3:
        case -1:
            audio.lastBadHtml = htmlFileName;
            break;
        }
    }
}

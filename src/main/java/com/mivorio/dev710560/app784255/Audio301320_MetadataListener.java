/*
 * Download listener for one AudioItem's metadata: a loaded result is passed with that item to the
 * owner's showTrackInfo, and only error codes -3 and -1 store their text in lastBadHtml.
 */
package com.mivorio.dev710560.app784255;

final class Audio301320_MetadataListener implements MetadataTask.DownloadListener {
        Audio301320_MetadataListener(Audio301320 audio301320, AudioItem audioitem) {
                outer = audio301320;
                item = audioitem;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata result) {
                outer.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String s, int i) {
                switch (i) {
                        case -3:
                        case -1:
                                outer.lastBadHtml = s;
                                break;
                        // Any other code is ignored, so lastBadHtml keeps whatever value it had
                        // before.
                        default:
                                break;
                }
        }

        final Audio301320 outer;
        final AudioItem item;
}

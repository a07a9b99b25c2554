/*
 * Receives the metadata download result for one audio item and passes it back to its activity:
 * success shows that item's track info, and error codes -3 and -1 store the failing url in
 * lastBadHtml.
 */
package com.mivorio.dev710560.app784255;

final class Audio301314_TrackLoadListener implements MetadataTask.DownloadListener {
	final Audio301314 audio;
	final AudioItem item;
	Audio301314_TrackLoadListener(Audio301314 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		audio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Any other error code is ignored.
		switch (code) {
		case -3:
			// Fall through.
		case -1:
			audio.lastBadHtml = url;
			break;
		}
	}
}

package com.mivorio.dev710560.app784255;

/**
 * Receives track metadata for an audio item and passes it on to the activity.
 */
final class Audio301279_MetadataListener implements MetadataTask.DownloadListener {
	final Audio301279 owner;
	final AudioItem item;

	Audio301279_MetadataListener(Audio301279 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Codes -3 and -1 both keep the returned HTML on the activity. Every other code is
		// ignored.
		switch (code) {
		case -3:
			owner.lastHtml = html;
			break;

		case -1:
			owner.lastHtml = html;
			break;
		}
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
}

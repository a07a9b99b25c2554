/*
 * Passes a metadata result for one track to the owner's showTrackInfo.
 */
package com.mivorio.dev710560.app784255;

final class Audio301308_MetadataListener
		implements MetadataTask.DownloadListener {
	Audio301308_MetadataListener(final Audio301308 owner, final AudioItem track) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata result) {
		owner.showTrackInfo(track, result);
	}

	@Override
	public final void onError(final String html, final int errorType) {
		// Cases -3 and -1 store the html and then fall through to the default return. Any other
		// code returns without storing anything.
		switch (errorType) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
		default:
			return;
		}
	}

	final Audio301308 owner;
	final AudioItem track;
}

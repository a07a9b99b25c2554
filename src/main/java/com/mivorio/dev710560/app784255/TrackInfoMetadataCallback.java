/*
 * Passes loaded metadata for one item to the activity's showTrackInfo and records the message of
 * some download errors.
 */
package com.mivorio.dev710560.app784255;

final class TrackInfoMetadataCallback implements MetadataTask.DownloadListener {
	final AudioItem item;
	final Audio301261 activity;

	TrackInfoMetadataCallback(Audio301261 packet, AudioItem audioItem) {
		this.activity = packet;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		this.activity.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 store the message in lastBadHtml. Every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this.activity.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}

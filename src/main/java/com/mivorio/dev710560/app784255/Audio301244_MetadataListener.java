/*
 * Passes the result of a metadata download for one AudioItem back to Audio301244. Loaded metadata
 * is shown as track info, and the response text is stored for status -3 or -1 only.
 */
package com.mivorio.dev710560.app784255;

final class Audio301244_MetadataListener implements MetadataTask.DownloadListener {
	Audio301244_MetadataListener(Audio301244 mainActivity, AudioItem audioItem) {
		audio301244 = mainActivity;
		item = audioItem;
	}

	private final Audio301244 audio301244;
	private final AudioItem item;

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio301244.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String badHttpResponse, int status) {
		switch (status) {
		case -3:
		case -1:
			audio301244.lastBadHtml = badHttpResponse;
			break;
		}
	}
}

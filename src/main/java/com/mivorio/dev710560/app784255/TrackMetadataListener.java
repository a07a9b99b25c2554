/*
 * Passes downloaded metadata for one item on to owner.showTrackInfo. On error it keeps the
 * returned HTML in owner.lastBadHtml only for codes -3 and -1 and ignores every other code.
 */
package com.mivorio.dev710560.app784255;

final class TrackMetadataListener implements MetadataTask.DownloadListener {
	final Audio301232 owner;
	final AudioItem item;
	
	TrackMetadataListener(Audio301232 _audio, AudioItem _item) {
		owner = _audio;
		item = _item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String html, int error) {
		// -3 and -1 are the error codes that come with the downloaded HTML
		switch (error) {
			case -3:
			case -1: {
				owner.lastBadHtml = html;
			} break;
		}	
	}
	
}

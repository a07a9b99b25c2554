/*
 * Passes metadata results for one AudioItem back to Audio301213: a loaded result goes to
 * finishLoadingMedia, and an error message is stored only for codes -3 and -1.
 */
package com.mivorio.dev710560.app784255;

final class MediaResultListener implements MetadataTask.DownloadListener {

	final Audio301213 audio;
	final AudioItem item;

	MediaResultListener(Audio301213 audio301213, AudioItem audioitem) {
		super();
		audio = audio301213;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata mediaResult) {
		audio.finishLoadingMedia(item, mediaResult);
	}
	
	
	@Override
	public final void onError(String errorMessage, int code) {
		switch ( code ) {
		case -3:
		case -1:
			audio.lastErrorMessage = errorMessage;
			break;
		default:
			break;
		}
	}
}

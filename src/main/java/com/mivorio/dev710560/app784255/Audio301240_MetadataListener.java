/*
 * Metadata download callback: loaded data goes to showTrackInfo with the item, and errors only
 * record their string.
 */
package com.mivorio.dev710560.app784255;

final class Audio301240_MetadataListener implements MetadataTask.DownloadListener {
	final Audio301240 audio;
	final AudioItem item;

	Audio301240_MetadataListener(final Audio301240 parent, final AudioItem audioItem) {
		audio = parent;
		item = audioItem;
	}
	
	@Override
	public final void onError(final String s, final int result) {
		switch(result) {
			// Only codes -3 and -1 keep the string in lastBadHtml; any other code is ignored.
			case -3:
			case -1:
				audio.lastBadHtml = s;
				break;
			default:
				break;
		}
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata track) {
		audio.showTrackInfo(item, track);
	}
}

/*
 * Relays a metadata download's outcome for one item to an Audio301299 activity: a result goes to
 * showTrackInfo, and only error codes -3 and -1 store their message in infoRequestMessage.
 */
package com.mivorio.dev710560.app784255;

final class Audio301299_MetadataListener implements MetadataTask.DownloadListener {
	final Audio301299 outer;
	final AudioItem item;

	Audio301299_MetadataListener(Audio301299 activity, AudioItem i) {
		outer = activity;
		item = i;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata r) {
		outer.showTrackInfo(item, r);
	}

	@Override
	public final void onError(String result, int code) {
		switch(code) {
		case -3:
		case -1:
			outer.infoRequestMessage = result;
			break;

		default:
			break;
		}
	}
}

/*
 * Passes the result of a metadata download for one row to its Audio301311 owner. Loaded metadata
 * goes to showTrackInfo together with that row. Error codes -3 and -1 store their string in the
 * owner's lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev710560.app784255;

// @formatter:off
final class Audio301311_MetadataListener implements MetadataTask.DownloadListener {
	/*
     * Instance variables
     */
	final AudioItem item;
	final Audio301311 owner;
	
	Audio301311_MetadataListener(Audio301311 audio, AudioItem aitem) {
		owner = audio;
		item = aitem;
	}
	
    /*
     * Methods
     */
	@Override
	public final void onMetadataLoaded(TrackMetadata mediaresult) {
		owner.showTrackInfo(item, mediaresult);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
		case -3:
		case -1:
		    owner.lastBadHtml = s;
		    break; 
        }
	}
	
}

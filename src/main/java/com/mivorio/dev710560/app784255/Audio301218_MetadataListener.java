/*
 * Passes the result of a metadata download back to its Audio301218 owner. On success, the stored
 * row and the metadata go to owner.showTrackInfo. Result codes -3 and -1 keep the returned html in
 * owner.lastBadHtml.
 */
package com.mivorio.dev710560.app784255;

/**
 * Invokes callback to show track information when download is complete.
 */
final class Audio301218_MetadataListener implements MetadataTask.DownloadListener {
    final Audio301218 owner;
    final AudioItem item;

	Audio301218_MetadataListener(Audio301218 owner, AudioItem item) {
	    this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev710560.app784255.MetadataTask.DownloadListener#onMetadataLoaded(com.mivorio.dev710560.app784255.TrackMetadata)
	 */
	@Override
	public void onMetadataLoaded( TrackMetadata metadata ) {
		owner.showTrackInfo( item, metadata );
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev710560.app784255.MetadataTask.DownloadListener#onError(java.lang.String, int)
	 */
	@Override
	public void onError( String html, int result) {
		// Other result codes are ignored and leave lastBadHtml unchanged.
		switch( result ) {
			case -3:
				owner.lastBadHtml = html;
				break;

			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}

}

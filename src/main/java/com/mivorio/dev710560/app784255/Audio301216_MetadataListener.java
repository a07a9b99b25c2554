/*
 * Passes the result of a metadata download back to its Audio301216 owner. On success, the stored
 * row and the metadata go to owner.showTrackInfo. Result codes -3 and -1 store the returned html
 * in owner.lastFailedHtml.
 */
package com.mivorio.dev710560.app784255;

/**
 * Invokes callback to show track information when download is complete.
 */
final class Audio301216_MetadataListener implements MetadataTask.DownloadListener {
    final Audio301216 owner;
    final AudioItem item;

	Audio301216_MetadataListener(Audio301216 owner, AudioItem item) {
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
		// Any other result code does nothing, so lastFailedHtml keeps its earlier value.
		switch( result ) {
			case -3:
				owner.lastFailedHtml = html;
				break;

			case -1:
				owner.lastFailedHtml = html;
				break;
		}
	}

}

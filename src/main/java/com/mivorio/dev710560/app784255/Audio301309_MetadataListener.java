/*
 * Passes results of a metadata download for one captured item to its Audio301309 owner: loaded
 * metadata goes to handleMetadata, and a failure with code -1 or -3 records its URL in the owner's
 * lastFailedUrl.
 */
package com.mivorio.dev710560.app784255;

final class Audio301309_MetadataListener  implements MetadataTask.DownloadListener  {
	
	final Audio301309 owner;

	final AudioItem item;

	Audio301309_MetadataListener(final Audio301309 audio301309, final AudioItem item_) {
		owner = audio301309;

		item = item_;
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata){
		owner.handleMetadata(item, metadata);
		return;
	}

	/**
	* {@inheritDoc}
	*/
	@Override
	public final void onError(final String url_, final int retcode) {
		switch(retcode){
			case -1:
			case -3:
				owner.lastFailedUrl = url_;
		}
		return;
	}

}

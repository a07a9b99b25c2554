/*
 * Metadata download callback for Audio301246: loaded metadata is passed with the item to
 * showTrackInfo, while errors are only recorded.
 */
package com.mivorio.dev710560.app784255;

final class Audio301246_MetadataListener implements MetadataTask.DownloadListener
{
	final Audio301246 owner;
	final AudioItem item;
	
	Audio301246_MetadataListener(Audio301246 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
			// Codes -3 and -1 store the string in lastBadHtml; other codes are dropped.
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;

			default:
				break;
		}
	}
}

/*
 * Receives the result of a metadata download for one track. A loaded result goes to the activity's
 * showTrackInfo together with the stored item. Of the errors, only -1 and -3 keep their html on
 * the activity.
 */
package com.mivorio.dev710560.app784255;

final class Audio301301_MetadataListener
implements MetadataTask.DownloadListener
{
	final Audio301301 activity;
	final AudioItem item;
	
	Audio301301_MetadataListener(
			Audio301301 activity, 
			AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	
	@Override
	public final void onMetadataLoaded(
			TrackMetadata result)
	{
		activity.showTrackInfo(item, result);
	}

	
	@Override
	public final void onError(
			String html, 
			int error_type)
	{
		// Only these error types keep the returned html.
		switch (error_type) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}

/*
 * Hands a metadata download result for one audio item to its Audio301283 owner; on failure it
 * stores the text in lastBadHtml for codes -3 and -1 only.
 */
package com.mivorio.dev710560.app784255;

final class Audio301283_MetadataListener implements MetadataTask.DownloadListener
{
	final Audio301283 outer;
	final AudioItem item;

	Audio301283_MetadataListener(Audio301283 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int sourceId)
	{
		switch(sourceId) {
		case -3:
		case -1:
			{
				outer.lastBadHtml = html;
				break;
			}
		}
	}
}

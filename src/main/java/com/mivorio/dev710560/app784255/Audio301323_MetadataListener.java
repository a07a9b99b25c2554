/*
 * Download listener for one AudioItem's metadata: a loaded result goes with that item to the
 * owner's showTrackInfo, and error text is kept in lastBadHtml for codes -3 and -1 only.
 */
package com.mivorio.dev710560.app784255;

final class Audio301323_MetadataListener
	implements com.mivorio.dev710560.app784255.MetadataTask.DownloadListener
{

	final Audio301323 owner;
	final AudioItem item;
	
	Audio301323_MetadataListener(Audio301323 audio301323, AudioItem audioitem)
	{
		super();
		owner = audio301323;
		item = audioitem;
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		case -3:
			// fall through
		case -1:
			owner.lastBadHtml = s;
			break;
		
		default:
			break;
		}
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		owner.showTrackInfo(item, trackmetadata);
	}

}

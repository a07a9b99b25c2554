/*
 * Passes a metadata download result for one audio item to its Audio301282 owner; on failure, only
 * codes -3 and -1 store their text in lastBadHtml.
 */
package com.mivorio.dev710560.app784255;

final class Audio301282_MetadataListener implements MetadataTask.DownloadListener
{
	final Audio301282 owner;
	final AudioItem item;

	Audio301282_MetadataListener(Audio301282 audioPlayer, AudioItem audioItem)
	{
		this.owner = audioPlayer;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata)
	{
		owner.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String badHtml, int errorCode)
	{
		switch (errorCode)
		{
		default:
			break;

		case -3:
		case -1:
			owner.lastBadHtml = badHtml;
			break;
		}
	}
}

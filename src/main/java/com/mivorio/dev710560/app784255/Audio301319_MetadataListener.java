/*
 * Download listener for one AudioItem's metadata: a loaded result goes to the owner's
 * showTrackInfo together with that item, and error text is stored in the owner's lastBadHtml only
 * for codes -3 and -1.
 */
package com.mivorio.dev710560.app784255;

final class Audio301319_MetadataListener 
implements MetadataTask.DownloadListener
{

    Audio301319_MetadataListener(Audio301319 audio301319, AudioItem audioitem)
    {
        owner = audio301319;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            return;

        default:
            return;
        }
    }

    final Audio301319 owner;
    final AudioItem item;
}

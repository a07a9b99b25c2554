/*
 * Receives a track-info result for one item. It closes the owner's dialog 3, clears its task, and
 * copies the item's title and description plus the result's artist, album and year. It then clears
 * the pending item and opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301247_TrackInfoListener implements TrackInfoListener {

    final AudioItem val$trackItem;
    final Audio301247 this$0;

    Audio301247_TrackInfoListener(Audio301247 audio301247, AudioItem audioitem) {
        super();
        this$0 = audio301247;
        val$trackItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$trackItem.title;
        // A null result is not treated as a failure; the dialog opens with those three fields
        // blank.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$trackItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }
}

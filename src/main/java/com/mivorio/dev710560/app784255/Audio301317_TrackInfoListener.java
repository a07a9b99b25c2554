/*
 * Callback for a track-info lookup on one AudioItem. It closes dialog 3, clears the owner's
 * current task, and copies artist, album and year from the result onto the owner. Title and
 * description come from the item. It then clears the pending item and shows dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301317_TrackInfoListener implements TrackInfoListener {
    Audio301317_TrackInfoListener(Audio301317 this$0, com.mivorio.dev710560.app784255.AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    final Audio301317 this$0;
    final com.mivorio.dev710560.app784255.AudioItem item;

    @Override
    public final void onTrackInfo(com.mivorio.dev710560.app784255.TrackInfo info) {
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year set to empty strings.
        if(info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}

/*
 * Callback for a track-info lookup on one AudioItem. It closes dialog 3, clears the owner's task
 * and fills the owner's track-info fields, with artist, album and year from the result and title
 * and description from the item. Shoutcast is always emptied and the scroll offset reset. It then
 * clears the pending item and shows dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301320_TrackInfoListener implements TrackInfoListener {
        Audio301320_TrackInfoListener(Audio301320 audio301320, AudioItem audioitem) {
                outer = audio301320;
                item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
                outer.removeDialog(3);
                outer.trackInfoTask = null;
                outer.trackInfoTitle = item.title;
                // With a null result the lookup still counts as done: the three fields become
                // empty strings instead of null.
                if (trackinfo != null)
                {
                        outer.trackInfoArtist = trackinfo.artist;
                        outer.trackInfoAlbum = trackinfo.album;
                        outer.trackInfoYear = trackinfo.year;
                } else
                {
                        outer.trackInfoArtist = "";
                        outer.trackInfoAlbum = "";
                        outer.trackInfoYear = "";
                }
                outer.trackInfoShoutcast = "";
                outer.trackInfoDescription = item.description;
                outer.trackInfoScrollY = 0;
                // The scroll offset is reset and the flag set before showDialog(2).
                outer.showingTrackInfo = true;
                // The pending item is cleared only after every field is set.
                outer.pendingTrackInfoItem = null;
                outer.showDialog(2);
        }

        final Audio301320 outer;
        final AudioItem item;
}

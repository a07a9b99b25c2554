/*
 * Fills the outer activity's track info fields when a lookup for one item completes, then removes
 * dialog 3 and shows dialog 2. Artist, album and year come from the result, or are blanked when it
 * is null.
 */
package com.mivorio.dev710560.app784255;

final class Audio301295_TrackInfoListener implements TrackInfoListener {
  final Audio301295 outer;
  final AudioItem item;

  Audio301295_TrackInfoListener(Audio301295 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    outer.removeDialog(3);
    // metadataTask is dropped as soon as any result arrives, null or not.
    outer.metadataTask = null;
    outer.trackInfoTitle = item.title;
    if (info != null) {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // The scroll position is reset after every field is set and before the dialog opens.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingTrackItem = null;
    outer.showDialog(2);
  }
}

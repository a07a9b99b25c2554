package com.mivorio.dev710560.app784255;

final class Audio301295_ShowTrackRunnable implements Runnable {
  final Audio301295 outer;
  final AudioItem item;

  Audio301295_ShowTrackRunnable(Audio301295 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // The lookup is forgotten first. Only title and description come from the
    // item, and the other fields are cleared.
    outer.metadataTask = null;
    outer.pendingTrackItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}

package com.mivorio.dev710560.app784255;

final class Audio301295$18 implements Runnable {
  final Audio301295 outer;
  final AudioItem item;

  Audio301295$18(Audio301295 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // Stopping and then starting restarts the animation. Only title and description come from the
    // item, and the other fields are cleared.
    outer.stopRefreshAnimation();
    outer.startRefreshAnimation();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.resetTrackInfoText();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}

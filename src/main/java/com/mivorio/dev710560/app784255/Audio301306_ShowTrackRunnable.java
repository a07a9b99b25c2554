package com.mivorio.dev710560.app784255;

final class Audio301306_ShowTrackRunnable implements Runnable {
final Audio301306 owner;
final  AudioItem item;

Audio301306_ShowTrackRunnable(Audio301306 ref, AudioItem item)
{ this.owner = ref;
  this.item = item; }

/**
 * Shows dialog 2 with only the item's title and description, every other field blank. Here
 * the pending item is cleared before the fields are set.
 */
@Override public final void  run()
{
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.gettingTrackInfo = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
}
}

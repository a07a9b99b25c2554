package com.mivorio.dev710560.app784255;

final class Audio301320_ShowTrackRunnable
  implements Runnable
{
  final Audio301320 outer;
  final AudioItem item;

  Audio301320_ShowTrackRunnable(Audio301320 paramAudio301320, AudioItem paramAudioItem)
  {
    this.outer = paramAudio301320;
    this.item = paramAudioItem;
  }

  /**
   * Only title and description come from the item; all other fields are empty. Unlike the
   * TrackInfoListener path, the pending item is dropped before the fields are set.
   */
  public final void run()
  {
    this.outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingTrackInfoItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}

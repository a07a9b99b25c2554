/*
 * Runnable that closes the owner's dialog 3 and clears its task and gettingTrackInfo. It fills the
 * track-info fields from the item's title and description, blanks artist, album, year and
 * shoutcast, and opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301250_ShowTrackRunnable implements Runnable {
   final Audio301250 owner;
   final AudioItem item;

   Audio301250_ShowTrackRunnable(Audio301250 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.gettingTrackInfo = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}

/*
 * Receives a track-info result for one item. It closes the owner's dialog 3, clears its task, and
 * fills title and description from the item and artist, album and year from the result. It then
 * clears gettingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301250_TrackInfoListener implements TrackInfoListener {
   final Audio301250 owner;
   final AudioItem item;

   Audio301250_TrackInfoListener(Audio301250 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.trackInfoTitle = this.item.title;
      // With a null result those three fields are set blank rather than left over from an earlier
      // track.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.gettingTrackInfo = null;
      this.owner.showDialog(2);
   }
}

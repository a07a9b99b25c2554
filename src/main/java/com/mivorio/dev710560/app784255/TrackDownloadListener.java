/*
 * Forwards loaded metadata for its item to the owner's showTrackInfo; errors only record their
 * text.
 */
package com.mivorio.dev710560.app784255;

final class TrackDownloadListener implements MetadataTask.DownloadListener {
   final Audio301255 owner;
   final AudioItem item;

   TrackDownloadListener(Audio301255 a, AudioItem item) {
      this.owner = a;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String error, int responseCode) {
      // Only response codes -3 and -1 keep the error text in lastBadHtml; other codes are ignored.
      switch(responseCode) {
         case -3:
         case -1:
            this.owner.lastBadHtml = error;
            break;
         default:
            break;
      }
   }
}

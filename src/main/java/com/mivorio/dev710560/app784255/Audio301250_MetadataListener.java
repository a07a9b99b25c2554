/*
 * Passes a loaded TrackMetadata for one item to the owner's showTrackInfo. On error codes -3 and
 * -1 it keeps the message in the owner's lastBadHtml and ignores every other code.
 */
package com.mivorio.dev710560.app784255;

final class Audio301250_MetadataListener implements MetadataTask.DownloadListener {
   final Audio301250 owner;
   final AudioItem item;

   Audio301250_MetadataListener(Audio301250 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata) {
      this.owner.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String message, int code) {
      switch(code) {
      case -3:
      case -1:
         this.owner.lastBadHtml = message;
      default:
      }
   }
}

/*
 * Forwards a loaded metadata result for one item to the owner's showTrackInfo. On error codes -3
 * and -1 it saves the returned text as the owner's lastBadHtml. Every other code is ignored.
 */
package com.mivorio.dev710560.app784255;

final class Audio301306_MetadataListener implements MetadataTask.DownloadListener {
	final Audio301306 owner;
	final AudioItem item;

	   Audio301306_MetadataListener(Audio301306 ref, AudioItem item) {
		     owner = ref;
		     this.item = item; }
	@Override public final void onMetadataLoaded(TrackMetadata meta) {
     owner.showTrackInfo(item, meta); }
  @Override public final void onError(String text, int status) {
    switch (status) {
      case -3:
      case -1: {
        owner.lastBadHtml = text;
         break; }
        default: break;  } } }

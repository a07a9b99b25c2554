/*
 * Listener tied to one item: a loaded result goes with that item to the owner's showTrackInfo, and
 * onError only records the html for some statuses.
 */
package com.mivorio.dev710560.app784255;

final class Audio301295_MetadataListener implements MetadataTask.DownloadListener {
  Audio301295_MetadataListener(final Audio301295 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(final TrackMetadata metadata) {
    // The item given at construction, not anything from the result, is passed on.
    outer.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(final String html, final int status) {
    // Only statuses -3 and -1 keep the returned html in lastBadHtml; all others are ignored.
    switch (status) {
      case -3:
      case -1:
        outer.lastBadHtml = html;
        break;
      default:
        break;
    }
  }

  final AudioItem item;
  final Audio301295 outer;
}

/*
 * Opens dialog 2 on Audio301244 after removing dialog 3. It shows only the item's title and
 * description, resets the artist, album, year and Shoutcast fields to empty strings and scrolls to
 * 0, and clears the metadata task and pending item.
 */
package com.mivorio.dev710560.app784255;

final class Audio301244_ShowTrackRunnable
	implements Runnable {
	Audio301244_ShowTrackRunnable(Audio301244 mainActivity, AudioItem audioItem) {
		audio301244 = mainActivity;
		item = audioItem;
	}

	private final Audio301244 audio301244;
	private final AudioItem item;

	@Override
	public final void run() {
		audio301244.removeDialog(3);
		audio301244.metadataTask = null;
		audio301244.pendingItem = null;
		audio301244.trackInfoTitle = item.title;
		audio301244.trackInfoArtist = "";
		audio301244.trackInfoAlbum = "";
		audio301244.trackInfoYear = "";
		audio301244.trackInfoShoutcast = "";
		audio301244.trackInfoDescription = item.description;
		audio301244.trackInfoScrollY = 0;
		audio301244.showingTrackInfo = true;
		audio301244.showDialog(2);
	}
}

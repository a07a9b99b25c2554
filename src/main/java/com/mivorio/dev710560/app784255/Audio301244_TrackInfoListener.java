/*
 * Takes the track info for one AudioItem and opens dialog 2 on Audio301244 after removing dialog
 * 3. The artist, album and year come from the result, and the title and description come from the
 * item.
 */
package com.mivorio.dev710560.app784255;

final class Audio301244_TrackInfoListener implements TrackInfoListener {
	Audio301244_TrackInfoListener(Audio301244 mainActivity, AudioItem audioItem) {
		audio301244 = mainActivity;
		item = audioItem;
	}

	private final Audio301244 audio301244;
	private final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio301244.removeDialog(3);
		audio301244.metadataTask = null;
		audio301244.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// and the Shoutcast field always empty.
		if (trackInfo != null) {
			audio301244.trackInfoArtist = trackInfo.artist;
			audio301244.trackInfoAlbum = trackInfo.album;
			audio301244.trackInfoYear = trackInfo.year;
		} else {
			audio301244.trackInfoArtist = "";
			audio301244.trackInfoAlbum = "";
			audio301244.trackInfoYear = "";
		}
		audio301244.trackInfoShoutcast = "";
		audio301244.trackInfoDescription = item.description;
		audio301244.trackInfoScrollY = 0;
		audio301244.showingTrackInfo = true;
		audio301244.pendingItem = null;
		audio301244.showDialog(2);
	}
}

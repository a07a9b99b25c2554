/*
 * Track-info callback for Audio301240: it closes dialog 3, clears metadataTask and
 * pendingTrackItem, copies the result into the activity's fields and opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301240_TrackInfoListener implements TrackInfoListener {
	final Audio301240 audio;
	final AudioItem item;

	Audio301240_TrackInfoListener(final Audio301240 parent, final AudioItem audioItem) {
		audio = parent;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		// With a null result, artist, album and year fall back to empty strings; title and
		// description always come from the item.
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2); // Info
	}
}

/*
 * Takes the track info result for one audio item and copies it into the activity's track info
 * fields, then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev710560.app784255;

final class Audio301261_TrackInfoReadyListener implements TrackInfoListener {
	final AudioItem item;
	final Audio301261 activity;

	Audio301261_TrackInfoReadyListener(Audio301261 packet, AudioItem audioItem) {
		this.activity = packet;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.metadataTask = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens dialog 2: the title and description still come from the item,
		// and artist, album and year are set to empty strings.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrackItem = null;
		this.activity.showDialog(2);
	}
}

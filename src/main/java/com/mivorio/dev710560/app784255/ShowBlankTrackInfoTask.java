/*
 * Opens dialog 2 for an item with only its title and description filled in, with artist, album,
 * year and shoutcast left empty. It takes the same steps as the ready listener does on a null
 * result, but clears pendingTrackItem before the fields are set.
 */
package com.mivorio.dev710560.app784255;

final class ShowBlankTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio301261 activity;

	ShowBlankTrackInfoTask(Audio301261 packet, AudioItem audioItem) {
		this.activity = packet;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.metadataTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}

/*
 * Shows dialog 2 with only the item's title and description, after closing dialog 3 and clearing
 * the owner's pending task and item. Artist, album, year and the shoutcast field are set to empty
 * strings, and the scroll offset is reset to zero.
 */
package com.mivorio.dev710560.app784255;

final class TrackInfoShowRunnable implements Runnable {
	final Audio301232 owner;
	final AudioItem item;
	
	TrackInfoShowRunnable(Audio301232 _audio, AudioItem _item) {
		owner = _audio;
		item = _item;
	}
	
	@Override
	public final void run() {
		// dialog 3: getting track info, dialog 2: track info
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

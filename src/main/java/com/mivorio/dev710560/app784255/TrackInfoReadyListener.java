/*
 * Handles fetched track info. It closes dialog 3 and clears the owner's pending task and item. It
 * then fills the owner's track-info fields from the item and the info, resets the scroll offset,
 * and shows dialog 2. A null info leaves artist, album and year as empty strings rather than null.
 */
package com.mivorio.dev710560.app784255;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio301232 owner;
	final AudioItem item;
	
	TrackInfoReadyListener(Audio301232 _audio, AudioItem _item) {
		owner = _audio;
		item = _item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// dialog 3: getting track info, dialog 2: track info
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}

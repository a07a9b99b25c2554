package com.mivorio.dev710560.app784255;

final class Audio301213_TrackInfoCallback implements TrackInfoListener {

	final Audio301213 audio;
	final AudioItem item;

	Audio301213_TrackInfoCallback(Audio301213 audio301213, AudioItem audioitem) {
		super();
		audio = audio301213;
		item = audioitem;
	}

	/**
	 * Runs the same order each time: close dialog 3, stop the timer, fill the info fields, then
	 * show dialog 2. A null trackInfo clears artist, album and year so the previous track's
	 * values do not remain.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.infoLoadTask = null;
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.infoScrollY = 0;
		// Set after the scroll reset and before dialog 2 is shown.
		audio.trackInfoReady = true;
		audio.pendingTrack = null;
		audio.showDialog(2);
	}
}

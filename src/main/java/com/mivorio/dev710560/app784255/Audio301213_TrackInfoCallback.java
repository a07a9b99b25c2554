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
	 * show dialog 2. A null trackInfo clears artist, album and genre so the previous track's
	 * values do not remain.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopTimer();
		audio.infoTitle = item.title;
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.updateTrackinfo();
		// Set after updateTrackinfo and before dialog 2 is shown.
		audio.trackInfoReady = true;
		audio.updateFavView();
		audio.showDialog(2);
	}
}

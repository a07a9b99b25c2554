package com.mivorio.dev710560.app784255;

final class TrackInfoRunnable implements Runnable {

	final Audio301213 audio;
	final AudioItem item;
	
	TrackInfoRunnable(Audio301213 audio301213, AudioItem audioitem) {
		super();
		audio = audio301213;
		item = audioitem;
	}

	/**
	 * Same outcome as Audio301213_TrackInfoCallback with no track data: only title and description come from
	 * the item. Here updateFavView runs before the fields are filled.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTimer();
		audio.updateFavView();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.updateTrackinfo();
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}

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
	 * the item. Here pendingTrack is cleared before the fields are filled.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoLoadTask = null;
		audio.pendingTrack = null;
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.infoScrollY = 0;
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}

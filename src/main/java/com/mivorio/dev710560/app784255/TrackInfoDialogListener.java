/*
 * Receives track info for one item and copies its artist, album and year into the activity's track
 * info fields, along with the item's title and description. It then clears the task and the
 * pending item and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev710560.app784255;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio301314 audio;
	final AudioItem item;
	TrackInfoDialogListener(Audio301314 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
	    audio.trackInfoTask = null;
	    audio.trackInfoTitle = item.title;
	    // A null result writes empty strings, so values left over from a previously shown item are
	    // not displayed.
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
	    // All fields must be set before dialog 2 is shown, because it shows whatever values are
	    // present at this point.
	    audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackInfoItem = null;
	    audio.showDialog(2);
	}
}

/*
 * Receives the track info result for one row and copies it into the track-info fields of its
 * Audio301311 owner. It removes dialog 3 first and opens dialog 2 last. A null result blanks
 * artist, album and year. The title and description come from the row in both cases, and the
 * shoutcast field is cleared in both cases.
 */
package com.mivorio.dev710560.app784255;

/**
 * Implement TrackInfoListener
 */
final class Audio301311_TrackInfoListener implements TrackInfoListener {
	// Outer class reference
	final Audio301311 owner;
	
    final AudioItem item;
    
    // Constructor
    Audio301311_TrackInfoListener(Audio301311 audio301311, AudioItem audioitem) {
        owner = audio301311;
        item = audioitem;
    }
    
    // Methods
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (null != trackinfo) {
        	owner.trackInfoArtist = trackinfo.artist;
        	owner.trackInfoAlbum = trackinfo.album;
        	owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog opens at its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}

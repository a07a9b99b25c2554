package com.mivorio.dev710560.app784255;

final class Audio301311_ShowTrackRunnable implements Runnable {
	// Outer class reference
	final Audio301311 owner;
	
    final AudioItem item;
    
    // Constructor
    Audio301311_ShowTrackRunnable(Audio301311 audio301311, AudioItem audioitem) {
        owner = audio301311;
        item = audioitem;
    }
    
    // Methods
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Unlike the TrackInfoListener path, the pending row is dropped before the fields are
        // filled in.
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

package com.mivorio.dev710560.app784255;

final class Audio301306_TrackInfoListener implements TrackInfoListener {
	final Audio301306 owner;
	final AudioItem item;

	   Audio301306_TrackInfoListener(Audio301306 ref, AudioItem item) {
		     owner = ref;
		     this.item = item; }
	/**
	 * Dialog 3 is removed before dialog 2 is shown. All fields are set before
	 * the scroll position is reset. A null info leaves artist, album and year blank rather than keeping
	 * earlier values. The shoutcast field is always blank.
	 */
	@Override public final void onTrackInfo(TrackInfo info) {
     owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.trackInfoTitle = item.title;
      if (info != null) {
          owner.trackInfoArtist = info.artist;
           owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year; }
        else {
         owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
           owner.trackInfoYear = ""; }
      owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
         owner.showingTrackInfo = true;
          owner.gettingTrackInfo = null;
           owner.showDialog(2); } }

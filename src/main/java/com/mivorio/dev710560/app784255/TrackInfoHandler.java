package com.mivorio.dev710560.app784255;

final class TrackInfoHandler implements
        TrackInfoListener {
    final Audio301310 owner;
    final AudioItem item;

    TrackInfoHandler(
            Audio301310 audio301310,
            AudioItem audioItem) {
        owner = audio301310;
        item = audioItem;
    }
    
    /**
     * Replaces dialog 3 with dialog 2. Fields are filled before the scroll reset. A null result
     * shows blank artist, album and genre, and the comment is always blank.
     */
    @Override
    public final void onTrackInfo(
            TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.uri;
        owner.infoScrollY = 0;
        owner.trackInfoShown = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}

package com.mivorio.dev710560.app784255;

/** Gets a track's tags from AssetInfoTask or FileInfoTask: null when they could not be read. */
public interface TrackInfoListener {

	void onTrackInfo(TrackInfo trackInfo);
}

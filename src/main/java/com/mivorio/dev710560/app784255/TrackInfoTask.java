package com.mivorio.dev710560.app784255;

import android.os.AsyncTask;

/**
 * The base of the track-info tasks (MetadataTask, AssetInfoTask, FileInfoTask): a screen keeps the
 * running one to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Gets a live stream's metadata, or TrackMetadata.empty() where there is none. */
	public interface Listener {
		void onMetadataLoaded(TrackMetadata metadata);
	}
}

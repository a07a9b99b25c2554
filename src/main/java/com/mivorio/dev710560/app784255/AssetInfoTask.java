/*
 * Reads the tags of one bundled track in the background and passes the result, or null on failure,
 * to FileInfoTask.report.
 */
package com.mivorio.dev710560.app784255;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled (asset) track, and closes its descriptor; reports as FileInfoTask does. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	/**
	 * Each constructor sets exactly one of these two listeners and leaves the other null.
	 */
	private final TrackInfoListener infoListener;
	private final TrackInfoTask.Listener listener;

	public AssetInfoTask(TrackInfoListener infoListener) {
		this.infoListener = infoListener;
		this.listener = null;
	}

	public AssetInfoTask(TrackInfoTask.Listener listener) {
		this.infoListener = null;
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The descriptor can cover a region of a larger file, so the start offset and length
			// limit reading to this asset.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return FileInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on every path, including failure, so the retriever and descriptor are always
			// released.
			FileInfoTask.release(retriever);
			try {
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		FileInfoTask.report(infoListener, listener, trackInfo);
	}
}

/*
 * Runs a MediaMetadataRetriever off the main thread and passes the result to one of two listeners,
 * chosen by the constructor used. doInBackground reads five tags, release runs on every path
 * through the finally block, and onPostExecute calls report on the main thread. readTags, release
 * and report are static and package-visible.
 */
package com.mivorio.dev710560.app784255;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file, local or remote (http). A TrackInfoListener gets them (null when
 * they could not be read); a TrackInfoTask.Listener gets TrackMetadata.empty(): a file has no
 * stream status.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener infoListener;
	private final TrackInfoTask.Listener listener;

	public FileInfoTask(TrackInfoListener infoListener) {
		this.infoListener = infoListener;
		this.listener = null;
	}

	public FileInfoTask(TrackInfoTask.Listener listener) {
		this.infoListener = null;
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// http and https uris go through the headers overload, here with an empty header map;
			// anything else is opened as a local path.
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		report(infoListener, listener, trackInfo);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		// extractMetadata returns null for a missing tag, so any field of the result may be null.
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void report(TrackInfoListener infoListener, TrackInfoTask.Listener listener, TrackInfo trackInfo) {
		// Each constructor leaves the other listener null, so only one of them is called.
		if (infoListener != null) {
			infoListener.onTrackInfo(trackInfo);
		} else {
			listener.onMetadataLoaded(TrackMetadata.empty());
		}
	}
}

/*
 * Keeps the cache entries in a HashMap keyed by uri, and every lookup and setter goes through it.
 * Among the setters, only setItemStatus, and setItemRankStatus through it, creates an entry; path,
 * rank and completeness are kept only once an entry exists. Only the entry map is serialized, both
 * to a stream and to a Parcel, so a map read back has no listener until setListener is called.
 */
package com.mivorio.dev710560.app784255;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The audio cache index, uri -> CacheItem. Copies of the tracks go in the app's folder on shared
 * storage. It travels to and from the save and load services as a Parcelable, and is stored in the
 * cache file by Java serialization.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
	public static final AudioCacheMap DEFAULT = new AudioCacheMap();

	private HashMap<String, CacheItem> items = new HashMap<>();
	private Listener listener;

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev710560.app784255/cache/audio").getPath();
	}

	@Override
	public String getItemFileName(String fromUri) {
		// The hash keeps two tracks with the same file name apart.
		return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
	}

	@Override
	public String createItemPath(String fromUri) {
		return new File(getCacheDirPath(), getItemFileName(fromUri)).getPath();
	}

	@Override
	public boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isDownloaded(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.complete;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public CacheItem.CacheState getItemStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public String getItemPath(String fromUri) {
		return getItem(fromUri).path;
	}

	@Override
	public void setItemPath(String fromUri, String path) {
		CacheItem item = items.get(fromUri);
		if (item != null) item.path = path;
	}

	@Override
	public void setItemRank(String fromUri, int rank) {
		CacheItem item = items.get(fromUri);
		if (item != null) item.rank = rank;
	}

	@Override
	public void setItemComplete(String fromUri, boolean complete) {
		CacheItem item = items.get(fromUri);
		if (item != null) item.complete = complete;
	}

	/** Adds the entry if the map lacks it; the listener hears of each change of state. */
	@Override
	public void setItemStatus(String fromUri, CacheItem.CacheState status) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		// Setting the same state again does nothing, so the listener is not told twice. A new
		// entry starts at NONE, so setItemStatus(uri, NONE) creates it without notifying anyone.
		if (item.state != status) {
			item.state = status;
			if (listener != null) listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public void setItemRankStatus(String fromUri, int rank, CacheItem.CacheState status) {
		// Status goes first so that the entry exists when the rank is set; in the other order the
		// rank of a new uri would be dropped.
		setItemStatus(fromUri, status);
		setItemRank(fromUri, rank);
	}

	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	void writeTo(OutputStream out) throws IOException {
		// The stream is left open; the caller owns it and closes it.
		new ObjectOutputStream(out).writeObject(items);
	}

	@SuppressWarnings("unchecked")
	static AudioCacheMap readFrom(InputStream in) throws IOException, ClassNotFoundException {
		AudioCacheMap map = new AudioCacheMap();
		map.items = (HashMap<String, CacheItem>) new ObjectInputStream(in).readObject();
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The map goes through writeSerializable, so each CacheItem it holds has to stay
		// Serializable.
		dest.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			map.items = (HashMap<String, CacheItem>) in.readSerializable();
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}

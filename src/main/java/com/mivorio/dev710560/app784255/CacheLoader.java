/*
 * Every lookup and update is keyed by the track's uri string. In AudioCacheMap,
 * Listener.onStatusChanged fires only when setItemStatus actually changes an entry's state.
 */
package com.mivorio.dev710560.app784255;

/**
 * The cache index: uri -> CacheItem. AudioCacheMap holds it; AudioCacheService passes each call on
 * to its current map.
 */
public interface CacheLoader {

	interface Listener {
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}

	String getCacheDirPath();

	String createItemPath(String fromUri);

	boolean hasItem(String fromUri);

	boolean isDownloaded(String fromUri);

	CacheItem getItem(String fromUri);

	CacheItem.CacheState getItemStatus(String fromUri);

	void setItemRankStatus(String fromUri, int rank, CacheItem.CacheState status);

	String getItemPath(String fromUri);

	void setItemPath(String fromUri, String path);

	void setItemStatus(String fromUri, CacheItem.CacheState status);

	void setItemRank(String fromUri, int rank);

	/**
	 * This is only the file name; createItemPath joins it to getCacheDirPath().
	 */
	String getItemFileName(String fromUri);

	void setItemComplete(String fromUri, boolean complete);

	void setListener(Listener listener);
}

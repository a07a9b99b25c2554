package com.mivorio.dev710560.app784255;

/** The audio cache settings the screens read. */
public final class CacheSettings {

	/** Cached copies are used while the shared storage that holds them is there. */
	public static boolean isCachingEnabled() {
		return StorageUtils.isStorageAvailable();
	}

	/** Tracks queued for the cache are downloaded in the background. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}

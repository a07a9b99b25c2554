package com.mivorio.dev710560.app784255;

import java.io.Serializable;

/**
 * One entry of the audio cache map: where the copy of a remote track is stored, whether it is
 * complete, its stored position (rank) and its state.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Download states set by the cache service, and play states set by the screens. */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING
	}

	public String path = "";
	public boolean complete;
	public int rank;
	public CacheState state = CacheState.NONE;

	public static CacheItem empty() {
		return new CacheItem();
	}
}

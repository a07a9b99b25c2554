package com.mivorio.dev710560.app784255;

/**
 * A live stream's server status, as its Shoutcast status line gives it. empty() stands for "no
 * metadata"; callers compare with that instance.
 */
public class TrackMetadata {

	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 while the stream's source is on the air. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}

package com.mivorio.dev710560.app784255;

/** A track's tags, read from the file itself; null where the file has none. */
public class TrackInfo {

	public String title;
	public String artist;
	public String album;
	public String year;
	public String genre;
}

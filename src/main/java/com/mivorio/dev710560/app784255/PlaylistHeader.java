package com.mivorio.dev710560.app784255;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * What a Playlist holds besides its tracks: its name and the header fields the screens and
 * PlaylistManagers set, and its position and modes. A PlaylistExpander holds the same, and hands
 * them to the playlist it builds; PlaylistLoader saves the String fields by their names.
 */
abstract class PlaylistHeader {
	public String id;
	public String title;
	/** The screen that plays the list. */
	public String ownerClassName;
	public String folder;
	public String description, link, imageUrl, author, album, artist;
	// Further header fields, each copied by one or a few of the PlaylistManagers.
	public String annotation, artwork, artworkUrl, autoPlay, category, clientId, clientSecret,
			continuous, continuousPlay, copyright, coverArt, createdTime, creator, delay, descriptions,
			endDate, extra, fallbackFile, fileExtension, filePrefix, files, fileSuffix, flags, genre,
			image, info, inUse, limit, maxAge, mediaPath, mediaType, metadataEndPoint, options,
			radioFolder, repeat, shuffle, sortOrder, sourceType, startDate, subfolder, subtitle,
			timeout, titles, tracks, trackTypes, url, version, year;

	int currentIndex;
	int[] shuffleOrder = new int[0];
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	static Field[] fields() {
		return PlaylistHeader.class.getDeclaredFields();
	}

	static boolean isText(Field f) {
		return (f.getType() == String.class) && !Modifier.isStatic(f.getModifiers());
	}

	void copyTo(PlaylistHeader to) {
		try {
			for (Field f : fields()) {
				if (!Modifier.isStatic(f.getModifiers())) f.set(to, f.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}

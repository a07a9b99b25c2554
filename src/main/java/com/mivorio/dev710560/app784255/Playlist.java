package com.mivorio.dev710560.app784255;

import android.content.Context;
import android.content.res.Resources;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, the current one, and the order and repeat rules that pick the next.
 * In SHUFFLE mode the tracks are played in shuffleOrder (a permutation of the indexes).
 */
public class Playlist extends PlaylistHeader {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** What AudioService is doing with this list's current track; the service keeps it up to date. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && (index == currentIndex);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if ((uri != null) && uri.equals(items.get(i).uri)) return i;
		}
		return -1;
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) return i;
		}
		return -1;
	}

	/** The same list (by id), whichever copy or version of it. */
	public boolean isSamePlaylist(Object other) {
		return (other instanceof Playlist) && (id != null) && id.equals(((Playlist) other).id);
	}

	public boolean hasSameOrder(Playlist other) {
		return (other != null) && Arrays.equals(shuffleOrder, other.shuffleOrder);
	}

	/** A new random order that starts with the current track. */
	public void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) order.add(0, currentIndex);
		shuffleOrder = new int[order.size()];
		for (int i = 0; i < shuffleOrder.length; i++) shuffleOrder[i] = order.get(i);
	}

	/**
	 * When a track ends, ONE_TRACK plays it again; past the last track ALL_TRACKS starts over, OFF
	 * stops (index -1). The user's next leaves ONE_TRACK's track, and OFF keeps the last one.
	 */
	public void next(AdvanceReason reason) {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		if ((repeatMode == RepeatMode.ONE_TRACK) && (reason == AdvanceReason.COMPLETED)
				&& isValidIndex(currentIndex)) {
			return;
		}
		int position = position() + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.OFF) {
				position = 0;
			} else if (reason == AdvanceReason.MANUAL) {
				position = items.size() - 1;
			} else {
				currentIndex = -1;
				return;
			}
		}
		currentIndex = indexAt(position);
	}

	/** Before the first track ALL_TRACKS goes to the last; otherwise the first stays. */
	public void previous() {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		int position = position() - 1;
		if (position < 0) {
			position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
		}
		currentIndex = indexAt(position);
	}

	private boolean inShuffle() {
		return (shuffleMode == ShuffleMode.SHUFFLE) && (shuffleOrder.length == items.size());
	}

	/** The current track's place in the play order; -1 when there is none. */
	private int position() {
		if (!isValidIndex(currentIndex)) return -1;
		if (!inShuffle()) return currentIndex;
		for (int i = 0; i < shuffleOrder.length; i++) {
			if (shuffleOrder[i] == currentIndex) return i;
		}
		return -1;
	}

	private int indexAt(int position) {
		return inShuffle() ? shuffleOrder[position] : position;
	}

	/** Whether the track arrays hold an entry that PlaylistExpander has to fetch (a podcast feed). */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; (i < types.length) && (i < files.length); i++) {
			if ((AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST)
					&& (files[i].length() > 0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves a playlist to, and reads it from, a JSON file in the app's files. The file starts with
	 * its save time, so load reads only that (timestamp) and createPlaylist the rest; another
	 * thread stops a load by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		private static final String SAVED_TIME = "savedTime";
		private static final String TRACKS = "tracks";

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in milliseconds since 1970; set by load and save. */
		public long timestamp;
		private final Playlist playlist;
		private String filename;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		private boolean start() {
			if (state == LoaderState.CANCELLED) return false;
			state = LoaderState.RUNNING;
			return true;
		}

		private boolean finish() {
			if (state == LoaderState.CANCELLED) return false;
			state = LoaderState.DONE;
			return true;
		}

		private JsonReader readSavedTime(Context context) throws IOException {
			JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			try {
				reader.beginObject();
				if (!SAVED_TIME.equals(reader.nextName())) throw new IOException(filename + ": no save time");
				timestamp = reader.nextLong();
			} catch (IOException | RuntimeException e) {
				reader.close();
				throw e;
			}
			return reader;
		}

		/** Reads the file's save time; a missing file is FileNotFoundException. */
		public void load(Context context, String filename) throws IOException {
			if (!start()) return;
			this.filename = filename;
			try {
				readSavedTime(context).close();
				finish();
			} catch (IOException | RuntimeException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/** The playlist in the file that load read; null when cancelled. */
		public Playlist createPlaylist(Context context) throws IOException {
			if (!start()) return null;
			Playlist p = new Playlist();
			try (JsonReader reader = readSavedTime(context)) {
				while (reader.hasNext() && !isCancelled()) {
					String name = reader.nextName();
					Field field = textField(name);
					if (TRACKS.equals(name)) {
						reader.beginArray();
						while (reader.hasNext() && !isCancelled()) p.items.add(readItem(reader));
						if (isCancelled()) return null;
						reader.endArray();
					} else if ("shuffleOrder".equals(name)) {
						List<Integer> order = new ArrayList<Integer>();
						reader.beginArray();
						while (reader.hasNext()) order.add(reader.nextInt());
						reader.endArray();
						p.shuffleOrder = new int[order.size()];
						for (int i = 0; i < p.shuffleOrder.length; i++) p.shuffleOrder[i] = order.get(i);
					} else if ("currentIndex".equals(name)) {
						p.currentIndex = reader.nextInt();
					} else if ("shuffleMode".equals(name)) {
						p.shuffleMode = ShuffleMode.valueOf(reader.nextString());
					} else if ("repeatMode".equals(name)) {
						p.repeatMode = RepeatMode.valueOf(reader.nextString());
					} else if (field != null) {
						field.set(p, reader.nextString());
					} else {
						reader.skipValue();
					}
				}
			} catch (IOException | RuntimeException | IllegalAccessException e) {
				state = LoaderState.FAILED;
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
			return finish() ? p : null;
		}

		private static Field textField(String name) {
			for (Field f : fields()) {
				if (isText(f) && f.getName().equals(name)) return f;
			}
			return null;
		}

		private static AudioItem readItem(JsonReader reader) throws IOException {
			AudioItem item = new AudioItem(null, null, null, null);
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				String value = reader.nextString();
				if ("uri".equals(name)) item.uri = value;
				else if ("title".equals(name)) item.title = value;
				else if ("description".equals(name)) item.description = value;
				else if ("album".equals(name)) item.album = value;
				else if ("artist".equals(name)) item.artist = value;
				else if ("year".equals(name)) item.year = value;
				else if ("feedTitle".equals(name)) item.feedTitle = value;
				else if ("type".equals(name)) item.type = AudioItem.TrackType.valueOf(value);
			}
			reader.endObject();
			return item;
		}

		/** Writes the playlist given to the constructor, its save time first. */
		public void save(Context context, String filename) throws IOException {
			if (!start()) return;
			timestamp = System.currentTimeMillis();
			try (JsonWriter w = new JsonWriter(new OutputStreamWriter(
					context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"))) {
				w.beginObject();
				w.name(SAVED_TIME).value(timestamp);
				for (Field f : fields()) {
					if (isText(f) && (f.get(playlist) != null)) w.name(f.getName()).value((String) f.get(playlist));
				}
				w.name("currentIndex").value(playlist.currentIndex);
				w.name("shuffleMode").value(playlist.shuffleMode.name());
				w.name("repeatMode").value(playlist.repeatMode.name());
				w.name("shuffleOrder").beginArray();
				for (int i : playlist.shuffleOrder) w.value(i);
				w.endArray();
				w.name(TRACKS).beginArray();
				for (AudioItem item : playlist.items) {
					w.beginObject();
					pair(w, "uri", item.uri);
					pair(w, "title", item.title);
					pair(w, "description", item.description);
					pair(w, "album", item.album);
					pair(w, "artist", item.artist);
					pair(w, "year", item.year);
					pair(w, "feedTitle", item.feedTitle);
					pair(w, "type", item.type.name());
					w.endObject();
				}
				w.endArray();
				w.endObject();
			} catch (IOException | IllegalAccessException e) {
				state = LoaderState.FAILED;
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
			finish();
		}

		private static void pair(JsonWriter w, String name, String value) throws IOException {
			if (value != null) w.name(name).value(value);
		}
	}

	/**
	 * Builds a playlist from the four index-matched track arrays (files, titles, descriptions,
	 * track types). A podcast entry's feed is fetched over HTTP and each episode with an enclosure
	 * becomes a track. cancel may be called from another thread.
	 */
	public static class PlaylistExpander extends PlaylistHeader {

		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(Context owner) {
			ownerClassName = owner.getClass().getName();
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public synchronized void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public PlaylistExpander expand(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			synchronized (this) {
				if (isCancelled()) return this;
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			try {
				for (int i = 0; (i < files.length) && !isCancelled(); i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
					if (type == AudioItem.TrackType.PODCAST) {
						readFeed(files[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				if (!isCancelled()) state = PlaylistLoader.LoaderState.DONE;
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				if (!isCancelled()) state = PlaylistLoader.LoaderState.FAILED;
			}
			return this;
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				String feedTitle = null;
				AudioItem episode = null;
				for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !isCancelled();
						event = parser.next()) {
					if (event != XmlPullParser.START_TAG) continue;
					String tag = parser.getName();
					if ("item".equals(tag)) {
						episode = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
						episode.feedTitle = feedTitle;
					} else if ("title".equals(tag)) {
						if (episode == null) feedTitle = parser.nextText();
						else episode.title = parser.nextText();
					} else if ("description".equals(tag) && (episode != null)) {
						episode.description = parser.nextText();
					} else if ("enclosure".equals(tag) && (episode != null) && (episode.uri == null)) {
						episode.uri = parser.getAttributeValue(null, "url");
						items.add(episode);
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, with this expander's header; null when expanding failed or was cancelled. */
		public Playlist build() {
			if (isCancelled() || (state == PlaylistLoader.LoaderState.FAILED)) return null;
			Playlist p = new Playlist();
			copyTo(p);
			p.items.addAll(items);
			if (!p.isValidIndex(p.currentIndex)) p.currentIndex = p.items.isEmpty() ? -1 : 0;
			if (p.shuffleOrder.length != p.items.size()) p.shuffle();
			return p;
		}
	}
}

/*
 * Drives Audio301311_PlaylistManager through onHandleIntent with the same extras its screen sends,
 * against a local HttpServer whose feed handler replies only after the test releases the answer
 * latch. The Manager subclass swaps in Resources whose getStringArray returns rows of the static
 * arrays table, so resource ids 1 to 4 give files, titles, descriptions and track types. Each test
 * reads its result from the latest broadcasts, from readStatus and from the current playlist. The
 * last test walks a Playlist directly to pin down next and previous under each repeat and shuffle
 * mode.
 */
package com.mivorio.dev710560.app784255;

import static com.mivorio.dev710560.app784255.Audio301311_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Audio301311_PlaylistManager run with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Every intent passes this name as EXTRA_FILENAME, and writeFile and deleteFile use it in the
	 * app's private files.
	 */
	private static final String FILE = "Audio301311_playlist.json";
	/**
	 * Holds two items, so expanding the two-row arrays yields three tracks: the asset song plus
	 * both episodes, each carrying the channel title "Show".
	 */
	private static final String FEED = "<rss><channel><title>Show</title>"
			+ "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1/e1.mp3\"/></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\"/></item>"
			+ "</channel></rss>";

	/** The manager, with the screen's four track arrays at resource ids 1 to 4. */
	public static class Manager extends Audio301311_PlaylistManager {
		/**
		 * Static because Robolectric builds the service instance itself; setUp fills it only after
		 * create, so it must be set before any string array is asked for.
		 */
		static String[][] arrays;

		@Override
		public Resources getResources() {
			Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					// Id 1 returns row 0, so an id of 0 or above 4 throws
					// ArrayIndexOutOfBoundsException.
					return arrays[id - 1];
				}
			};
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private Manager manager;
	/**
	 * requested is counted down once the feed request reaches the server; answer holds the reply
	 * until a test or tearDown releases it.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	private final CountDownLatch answer = new CountDownLatch(1);
	/**
	 * Status the feed handler replies with; feedThatFailsIsAnExpandError sets it to 404.
	 */
	private int feedCode = 200;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build the feed URL
		// in row 0.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed", this::serveFeed);
		server.start();
		manager = Robolectric.buildService(Manager.class).create().get();
		Manager.arrays = new String[][] {{"song.mp3", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed"},
				{"Song", ""}, {"A song", ""}, {"asset", "podcast"}};
		// Each test starts with a non-null current playlist, so the failure and cancel tests can
		// check with assertSame that it is left in place.
		setCurrentPlaylist(new Playlist.PlaylistExpander("Audio301311", "Songs").build());
	}

	@After
	public void tearDown() {
		// Releases any feed handler still blocked on the latch before the server is stopped.
		answer.countDown();
		server.stop(0);
	}

	private void serveFeed(HttpExchange exchange) throws IOException {
		requested.countDown();
		try {
			answer.await();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		// Per HttpExchange, a length of 0 means a body of any length follows and -1 means no body
		// at all.
		exchange.sendResponseHeaders(feedCode, feedCode == 200 ? 0 : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			if (feedCode == 200) out.write(FEED.getBytes("UTF-8"));
		}
	}

	private Intent intent(String action) {
		return new Intent(action, null, app, Audio301311_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE);
	}

	private void expand() {
		// Ids 1 to 4 select the four rows of Manager.arrays through the overridden getResources;
		// saving after expanding makes the run also send a save broadcast.
		manager.onHandleIntent(intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, 1).putExtra(EXTRA_TITLES_RES_ID, 2)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, 3).putExtra(EXTRA_TRACK_TYPES_RES_ID, 4)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Throws when nothing has been broadcast yet, because index -1 is out of range.
		return sent.get(sent.size() - 1);
	}

	private void writeFile(String json) throws IOException {
		try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write(json.getBytes("UTF-8"));
		}
	}

	@Test
	public void expandFetchesTheFeedSavesAndLoadsBackFresh() {
		// Released up front, so the feed answers as soon as it is asked.
		answer.countDown();
		expand();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Expanded is expected just before saved, so the second-to-last broadcast is checked here.
		assertEquals(ACTION_PLAYLIST_EXPANDED, sent.get(sent.size() - 2).getAction());
		assertEquals(ACTION_PLAYLIST_SAVED, lastBroadcast().getAction());
		assertEquals(PlaylistStatus.SAVED, readStatus(app));

		// With the in-memory playlist cleared, the one read back can only come from the file.
		setCurrentPlaylist(null);
		manager.onHandleIntent(intent(ACTION_LOAD));
		assertEquals(ACTION_PLAYLIST_LOADED, lastBroadcast().getAction());
		Playlist loaded = getCurrentPlaylist();
		assertEquals("Audio301311", loaded.id);
		// Three tracks: the asset row plus the feed's two episodes, which replace the feed URL
		// row.
		assertEquals(3, loaded.size());
		assertTrue(loaded.getItem(0).isAsset());
		AudioItem episode = loaded.getItem(2);
		assertEquals("http://127.0.0.1/e2.mp3", episode.uri);
		assertEquals("Episode 2", episode.title);
		assertEquals("Show", episode.feedTitle);
		assertTrue(episode.isDownloadable());
	}

	@Test
	public void staleFileIsToldByItsHeaderBrokenFileIsAnErrorMissingFileIsNotFound() throws IOException {
		// A savedTime of 1000 ms after the epoch counts as stale, and the expected STALE status
		// shows the header is judged before the broken tracks array would be parsed.
		writeFile("{\"savedTime\": 1000, \"tracks\": [ not read");
		manager.onHandleIntent(intent(ACTION_LOAD));
		assertEquals(ACTION_PLAYLIST_NOT_LOADED, lastBroadcast().getAction());
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA_STATUS));

		// A current savedTime passes the age check, so the broken JSON after it is parsed and
		// fails.
		writeFile("{\"savedTime\": " + System.currentTimeMillis() + ", \"tracks\": [ broken");
		manager.onHandleIntent(intent(ACTION_LOAD));
		assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA_STATUS));

		app.deleteFile(FILE);
		manager.onHandleIntent(intent(ACTION_LOAD));
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.NOT_FOUND, readStatus(app));
	}

	@Test
	public void feedThatFailsIsAnExpandError() {
		feedCode = 404;
		answer.countDown();
		Playlist before = getCurrentPlaylist();
		expand();
		assertEquals(ACTION_ERROR, lastBroadcast().getAction());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));
		// assertSame requires the very same object to survive, not an equal one.
		assertSame(before, getCurrentPlaylist());
	}

	@Test
	public void cancelStopsAnExpansionUnderway() throws InterruptedException {
		Playlist before = getCurrentPlaylist();
		// expand runs on its own thread because it blocks in the feed fetch until answer is
		// released.
		Thread worker = new Thread(this::expand);
		worker.start();
		// Waits until the feed request has reached the server, so the cancel arrives while the
		// expansion is underway.
		requested.await();
		// The cancel goes through onStartCommand on the test thread while the worker is still
		// inside onHandleIntent.
		manager.onStartCommand(intent(ACTION_CANCEL), 0, 2);
		answer.countDown();
		worker.join();
		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
		assertSame(before, getCurrentPlaylist());
	}

	/**
	 * Sets the start index, then takes steps moves, calling next with the reason or previous when
	 * the reason is null, and records each resulting index, including -1 once the playlist has run
	 * off its end.
	 */
	private static int[] walk(Playlist p, int start, Playlist.AdvanceReason reason, int steps) {
		int[] seen = new int[steps];
		p.setCurrentIndex(start);
		for (int i = 0; i < steps; i++) {
			if (reason == null) p.previous();
			else p.next(reason);
			seen[i] = p.getCurrentIndex();
		}
		return seen;
	}

	@Test
	public void nextAndPreviousFollowShuffleAndRepeat() {
		Playlist p = new Playlist.PlaylistExpander("id", "title").expand(new String[] {"a", "b", "c"},
				new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "asset", "stream"}).build();
		Playlist.AdvanceReason ended = Playlist.AdvanceReason.COMPLETED;
		Playlist.AdvanceReason user = Playlist.AdvanceReason.MANUAL;
		// Repeat off: completion from 0 gives 1, 2, then -1 past the last track; a manual next
		// from 1 reaches 2 and stays; previous from 1 stops at 0.
		assertEquals("[1, 2, -1]", java.util.Arrays.toString(walk(p, 0, ended, 3)));
		assertEquals("[2, 2]", java.util.Arrays.toString(walk(p, 1, user, 2)));
		assertEquals("[0, 0]", java.util.Arrays.toString(walk(p, 1, null, 2)));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Repeating one track, completion replays index 1, while a manual next still moves on to 2
		// and then wraps to 0.
		assertEquals("[1, 1]", java.util.Arrays.toString(walk(p, 1, ended, 2)));
		assertEquals("[2, 0]", java.util.Arrays.toString(walk(p, 1, user, 2)));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Repeating all tracks, both directions wrap: completion from 2 gives 0, 1, and previous
		// from 0 gives 2, 1.
		assertEquals("[0, 1]", java.util.Arrays.toString(walk(p, 2, ended, 2)));
		assertEquals("[2, 1]", java.util.Arrays.toString(walk(p, 0, null, 2)));

		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(1);
		// The shuffled order is random, so the asserts only fix that it returns to 1 after three
		// steps and that the two steps before are 0 and 2 in some order, as their difference is 2.
		p.shuffle();
		int[] order = walk(p, 1, ended, 3);
		assertEquals(1, order[2]);
		assertEquals(2, Math.abs(order[0] - order[1]));
		// Previous from 1 retraces the shuffled order backwards.
		assertEquals("[" + order[1] + ", " + order[0] + "]", java.util.Arrays.toString(walk(p, 1, null, 2)));
		p.repeatMode = Playlist.RepeatMode.OFF;
		// With repeat off again, the same shuffled order visits its two other tracks and then ends
		// at -1.
		assertEquals("[" + order[0] + ", " + order[1] + ", -1]", java.util.Arrays.toString(walk(p, 1, ended, 3)));
	}
}

/*
 * Drives AudioCacheService and its helper intent services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader) against a local HttpServer on a free port. The cache service only starts the
 * helpers. Each test pulls the next started-service intent, builds that helper itself and calls
 * onHandleIntent, then idles the main looper so the results are processed. Outcomes are read from
 * the app's broadcasts, the item state the service reports and the files on disk. Two latches let
 * one test hold a download halfway through its body.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev710560.app784255.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * The prefix of every action and extra name these services use.
	 */
	private static final String P = "com.mivorio.dev710560.app784255.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled in setUp from a Random seeded with 1, so every run serves the same 20000 bytes.
	 */
	private final byte[] track = new byte[20000];
	/**
	 * requested opens once /slow.mp3 has sent its first 1000 bytes; release lets the handler send
	 * the rest, and the handler waits for it for at most 5 s.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new Random(1).nextBytes(track);
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** /track.mp3 is audio, /page.mp3 a web page, /slow.mp3 stops after 1000 bytes until released; the rest are 404. */
	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean audio = path.equals("/track.mp3") || path.equals("/slow.mp3");
		// The two audio paths get audio/mpeg, /page.mp3 gets text/html and every 404 gets
		// text/plain.
		exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : path.equals("/page.mp3") ? "text/html; charset=utf-8" : "text/plain");
		byte[] body = audio ? track : "<html></html>".getBytes();
		// The length is sent up front, so /slow.mp3 announces all 20000 bytes even while only 1000
		// have gone out; this is what lets an early progress broadcast already carry the full
		// total.
		exchange.sendResponseHeaders(audio || path.equals("/page.mp3") ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (path.equals("/slow.mp3")) {
				out.write(body, 0, 1000);
				out.flush();
				requested.countDown();
				// If the client has closed the connection by the time the wait ends, the next
				// write fails and the catch below swallows the error.
				release.await(5, TimeUnit.SECONDS);
				out.write(body, 1000, body.length - 1000);
			} else {
				out.write(body);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	private Intent action(String name, String fromUri) {
		// An explicit intent aimed at AudioCacheService, with the action name under the AudioCache
		// prefix and the source URI as an extra.
		Intent intent = new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
		intent.putExtra(P + "extra.FROM_URI", fromUri);
		return intent;
	}

	private AudioCacheService start(Intent intent) {
		// create plus startCommand(0, 1) stands for one start by the system; later commands to the
		// same instance use startId 2.
		return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
	}

	private Intent next(Class<?> service) {
		// Pops the oldest started-service intent and fails unless it targets the expected class,
		// so each test also checks which helper was started.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void idle() {
		// Runs the main-looper work that is due now without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the download the cache service asked for, as FileDownloader's worker would. */
	private void runDownloader() {
		Intent intent = next(FileDownloader.class);
		// The helper runs on the test thread, so the whole download is done before idle() runs.
		Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	private List<Intent> sent(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Broadcasts are never cleared in this class, so sent() returns every match since the
			// test began, oldest first.
			if ((P + action).equals(intent.getAction())) found.add(intent);
		}
		return found;
	}

	private Intent last(String action) {
		List<Intent> found = sent(action);
		// Returns null when no such broadcast was sent, which lets tests assert that an outcome
		// never happened.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	private AudioCacheService cached(String uri) {
		AudioCacheService service = start(action("DOWNLOAD", uri));
		runDownloader();
		// The tests that build on a downloaded item rely on this check.
		assertTrue(service.isDownloaded(uri));
		return service;
	}

	@Test
	public void downloadPutsTheTrackInTheCacheAndTheNextDownloadFindsItThere() throws IOException {
		String uri = base + "/track.mp3";
		// AUTOPLAY is expected to come back unchanged on the DOWNLOADED broadcast.
		Intent download = action("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true);
		AudioCacheService service = start(download);
		runDownloader();

		assertNotNull(last("AudioCache.broadcast.DOWNLOADING"));
		Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
		assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
		String path = downloaded.getStringExtra(P + "extra.TO_PATH");
		assertEquals(service.getItemPath(uri), path);
		assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
		// the downloader's progress: bytes read so far, then the whole length
		List<Intent> progress = sent("FileDownloader.broadcast.PROGRESS");
		// The first progress broadcast is partial, under 20000 bytes, but already carries the
		// 20000-byte total; the last one reaches 20000 bytes.
		assertTrue(progress.get(0).getLongExtra(P + "extra.PROGRESS_BYTES", -1) < track.length);
		for (Intent p : Arrays.asList(progress.get(0), progress.get(progress.size() - 1))) {
			assertEquals(track.length, p.getLongExtra(P + "extra.TOTAL_BYTES", -1));
		}
		assertEquals(track.length, progress.get(progress.size() - 1).getLongExtra(P + "extra.PROGRESS_BYTES", -1));

		// The same intent again, with startId 2, is answered from the cache with the same path,
		// and no new downloader is started.
		service.onStartCommand(download, 0, 2);
		assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		List<String> states = new ArrayList<>();
		for (Intent change : sent("AudioCache.broadcast.STATUS_CHANGE")) states.add(change.getStringExtra(P + "extra.STATUS"));
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), states);
	}

	@Test
	public void deleteRemovesTheCachedCopy() {
		// Makes every AsyncTask run at once on the calling thread, so the delete is finished by
		// the time idle() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String uri = base + "/track.mp3";
		AudioCacheService service = cached(uri);
		String path = service.getItemPath(uri);

		service.onStartCommand(action("DELETE", uri), 0, 2);
		idle();
		assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(uri));
		// The item stays known after the delete and goes back to READY, only without its file.
		assertEquals(CacheState.READY, service.getItemStatus(uri));
	}

	@Test
	public void theMapIsSavedAndLoadedBackFromTheDefaultFile() {
		String uri = base + "/track.mp3";
		AudioCacheService service = cached(uri);
		// Rank 42 is a marker, checked after the map is saved and loaded back.
		service.setItemRank(uri, 42);
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
		Intent save = next(AudioCacheSaver.class);
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		idle();
		assertEquals("com.mivorio.dev710560.app784255_cache.dat",
				last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		// A fresh instance started with LOAD_CACHE knows nothing of the item until the loader
		// helper has run.
		AudioCacheService restarted = start(new Intent(P + "AudioCache.action.LOAD_CACHE"));
		assertFalse(restarted.hasItem(uri));
		Intent load = next(AudioCacheLoader.class);
		Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
		idle();
		assertNotNull(last("AudioCache.broadcast.LOADED"));
		assertTrue(restarted.isDownloaded(uri));
		assertEquals(service.getItemPath(uri), restarted.getItemPath(uri));
		assertEquals(42, restarted.getItem(uri).rank);
		// the loaded map reports its changes as the first one did
		restarted.setItemStatus(uri, CacheState.PLAYING);
		assertEquals("PLAYING", last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
	}

	@Test
	public void aMissingTrackOrAWebPageEndsInError() {
		// START only creates the service; each failing download then reuses it with startId 2.
		AudioCacheService service = start(new Intent(P + "AudioCache.action.START"));
		for (String name : new String[] {"/missing.mp3", "/page.mp3"}) {
			String uri = base + name;
			service.onStartCommand(action("DOWNLOAD", uri), 0, 2);
			runDownloader();
			// The 404 and the HTML page both end in ERROR and leave no file at the item's path.
			assertEquals(CacheState.ERROR, service.getItemStatus(uri));
			assertFalse(service.isDownloaded(uri));
			assertFalse(new File(service.getItemPath(uri)).exists());
		}
		assertEquals(2, sent("AudioCache.broadcast.ERROR").size());
		assertEquals("Unacceptable content-type.", last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(base + "/page.mp3", last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
		assertNull(last("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
		String uri = base + "/slow.mp3";
		AudioCacheService service = start(action("DOWNLOAD", uri));
		Intent download = next(FileDownloader.class);
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		// The downloader runs on its own thread so the test thread can cancel while the server is
		// holding back the body.
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		// Waits until the first 1000 bytes are out; idle() then processes the early broadcasts,
		// which moves the item to DOWNLOADING.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		idle();
		assertEquals(CacheState.DOWNLOADING, service.getItemStatus(uri));

		// cancelDownload starts FileDownloader again; handing that intent to the same instance's
		// onStartCommand reaches the worker in the middle of its transfer.
		service.cancelDownload(uri);
		downloader.onStartCommand(next(FileDownloader.class), 0, 2);
		// Releasing the server lets the blocked read go on so the worker can see the cancel; the
		// join waits at most 5 s.
		release.countDown();
		worker.join(5000);
		idle();
		assertEquals(CacheState.CANCELLED, service.getItemStatus(uri));
		assertFalse(new File(service.getItemPath(uri)).exists());
		assertNull(last("AudioCache.broadcast.DOWNLOADED"));
	}
}

/*
 * Runs SetRingtoneService as an IntentService with the audio item, folder and ringtone-type extras
 * the screens pass, against a local HttpServer that serves the track only at /tune.mp3 and answers
 * 404 for any other path. A successful run is expected to broadcast RINGTONE_SET and to leave a
 * default ringtone URI whose content equals the served bytes; a missing track is expected to
 * broadcast ERROR.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * The extra keys and broadcast actions share this prefix; setRingtone strips it to return the
	 * bare action name.
	 */
	private static final String P = "com.mivorio.dev710560.app784255.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the service as the screens do and returns the action it broadcast. */
	private String setRingtone(String uri) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Tune", "", AudioItem.TrackType.FILE));
		intent.putExtra(P + "AUDIO_FOLDER", "audio");
		intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Cleared first, so get(0) below is this run's broadcast and not one left from an earlier
		// call.
		shadowOf(app).clearBroadcastIntents();
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		return shadowOf(app).getBroadcastIntents().get(0).getAction().substring(P.length());
	}

	@Test
	public void setsTheCopiedTrackAsDefaultRingtone() throws Exception {
		byte[] track = "ID3 a short tune".getBytes();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/tune.mp3");
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? track.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (found) out.write(track);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals("RINGTONE_SET", setRingtone(base + "/tune.mp3"));
			// The copy on shared storage, as the media store hands it to the ringtone player.
			Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
			try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
				assertArrayEquals(track, ByteStreams.toByteArray(in));
			}
			// The broadcast list was cleared inside setRingtone, so this ERROR belongs to the
			// second call alone.
			assertEquals("ERROR", setRingtone(base + "/missing.mp3"));
		} finally {
			server.stop(0);
		}
	}
}

/*
 * Tests MetadataTask, TimeFormatter and PlaylistAdapter. fetchMetadata makes AsyncTask's executor
 * run inline and then idles the main looper, so every listener call has landed in heard before it
 * returns and tests can read heard in order. The stream test reads from server.MediaServer serving
 * stubs/media while one connection stays open; the failure test uses an HttpServer that answers
 * 500 first and then a 200 HTML page. The adapter test measures and lays out a RecyclerView by
 * hand so both rows are bound before they are checked and clicked.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import server.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class TrackPartsTest {

	/**
	 * Metadata objects and "page code" strings, in the order the listener received them.
	 */
	private final List<Object> heard = new ArrayList<Object>();

	private final MetadataTask.DownloadListener listener = new MetadataTask.DownloadListener() {
		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			heard.add(metadata);
		}

		@Override
		public void onError(String html, int code) {
			heard.add(html + " " + code);
		}
	};

	private void fetchMetadata(String streamUri) {
		// Runnable::run makes execute do its background work on this thread; the idle below then
		// delivers the result posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new MetadataTask(listener).execute(streamUri);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void liveStreamStatusLineCountsItsListeners() throws Exception {
		MediaServer server = MediaServer.start(0, new File("stubs/media"));
		String base = "http://127.0.0.1:" + server.getPort();
		HttpURLConnection stream = (HttpURLConnection) new URL(base + "/stream").openConnection();
		try (InputStream in = stream.getInputStream()) {
			// Reading from the open connection keeps it counted as a listener while the status is
			// fetched, which is why the counts below are 1.
			in.read(new byte[44]);
			fetchMetadata(base + "/stream");
		} finally {
			stream.disconnect();
			server.stop();
		}
		TrackMetadata metadata = (TrackMetadata) heard.get(0);
		assertEquals(1, heard.size());
		assertEquals(1, metadata.currentListeners);
		assertEquals(1, metadata.online);
		assertEquals(1, metadata.peakListeners);
		assertEquals(32, metadata.maxListeners);
		assertEquals(1, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Test tone", metadata.getSongTitle());
	}

	@Test
	public void failuresAreReportedWithTheirPageAndCodeThenEmpty() throws Exception {
		final int[] status = {500};
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// A 500 gets a short body; the 200 reply is an HTML page, which the task is expected
			// to report as an error with code -1.
			byte[] page = (status[0] == 500 ? "down" : "<html><body>not a stream</html>").getBytes();
			exchange.sendResponseHeaders(status[0], page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		try {
			fetchMetadata(uri);
			status[0] = 200;
			fetchMetadata(uri);
		} finally {
			server.stop(0);
		}
		// Each fetch yields two events, the error and then TrackMetadata.empty(); assertSame shows
		// empty() hands back the same instance both times.
		assertEquals("down 500", heard.get(0));
		assertSame(TrackMetadata.empty(), heard.get(1));
		assertEquals("<html><body>not a stream</html> -1", heard.get(2));
		assertSame(TrackMetadata.empty(), heard.get(3));
	}

	@Test
	public void timesShowMinutesAndSecondsAndHoursFromOneHour() {
		// 999 ms is under a second and shows 0:00; 65000 ms is 1:05; 3725000 ms is 1 h 2 min 5 s,
		// which adds the hour field.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("1:02:05", TimeFormatter.format(3725000));
	}

	@Test
	public void rowsMarkTheCurrentTrackAndPassTapsAndMenusWithTheirPosition() {
		Playlist playlist = new Playlist.PlaylistExpander("id", "Tones").expand(new String[] {"tone.wav", "http://localhost:8765/stream"},
				new String[] {"Tone", "Stream"}, new String[] {"A tone", "Live"}, new String[] {"asset", "stream"}).build();
		// Index 1 is current, so only the second row should show its mark.
		playlist.setCurrentIndex(1);
		final List<String> calls = new ArrayList<String>();
		// One local class serves as both listener types; the two instances passed below record
		// into the same calls list.
		class Listeners implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
			@Override
			public void onTrackClick(int position) {
				calls.add("click " + position);
			}

			@Override
			public void onCreateTrackMenu(ContextMenu menu, int position) {
				calls.add("menu " + position);
			}
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new PlaylistAdapter(new Listeners(), new Listeners(), activity, playlist, R.layout.audio_list_row_audio301323));
		activity.setContentView(list);
		// Measuring and laying out by hand makes the RecyclerView bind both rows; without it
		// findViewHolderForAdapterPosition would have no holders to return.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		View first = list.findViewHolderForAdapterPosition(0).itemView;
		View second = list.findViewHolderForAdapterPosition(1).itemView;
		assertEquals("Stream", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.row_current_mark).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.row_current_mark).getVisibility());
		second.performClick();
		second.performLongClick();
		// The tap and the long press both report the row's adapter position, 1.
		assertEquals("[click 1, menu 1]", calls.toString());
	}
}

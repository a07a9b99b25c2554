package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import server.MediaServer;

/**
 * The setup of Audio301323Test for the screens of issue 8: a screen opened from the home screen
 * under its title, its services run (StartApp), its remote tracks served by MediaServer on
 * localhost:8765 from a copy of stubs/media; every track is 2:05 long. The remote file's tags name
 * the artist "The Testers" and the year 2024.
 */
abstract class Issue8Screen<T extends Activity> {

	@Rule
	public TemporaryFolder media = new TemporaryFolder();
	final Application app = RuntimeEnvironment.getApplication();
	MediaServer server;
	AudioService service;
	ActivityController<T> controller;
	T screen;

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(125000, 10));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (String name : new String[] {"tone.wav", "podcast.xml"}) {
			Files.copy(new File("stubs/media", name).toPath(), new File(media.getRoot(), name).toPath());
		}
		DataSource remote = DataSource.toDataSource("http://localhost:8765/tone.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		server = MediaServer.start(MediaServer.DEFAULT_PORT, media.getRoot());
		service = StartApp.bindAudioService();
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	void open(Class<T> type, String title) throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Home000000 home = Robolectric.buildActivity(Home000000.class, launch).setup().get();
		controller = Robolectric.buildActivity(type, HomeTest.open(home, title)).setup();
		screen = controller.get();
		run(20);
	}

	void run(int millis) throws Exception {
		StartApp.runStartedServices(service);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		StartApp.runStartedServices(service);
	}

	/** The rows' titles, the current one marked with ">". */
	String rows() {
		StringBuilder s = new StringBuilder();
		RecyclerView list = screen.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			s.append(row.findViewById(R.id.row_current_mark).getVisibility() == View.VISIBLE ? ">" : "")
					.append(((TextView) row.findViewById(R.id.row_title)).getText()).append("|");
		}
		return s.toString();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	String controls() {
		return service.getState() + " " + text(R.id.track_title) + " "
				+ (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "||" : ">") + " "
				+ text(R.id.time_current) + "/" + text(R.id.time_total);
	}

	View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses the row and picks the item of its context menu. */
	void pick(int row, String item) throws Exception {
		row(row).performLongClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (item.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) menu.clickOnItem(i);
		}
		run(20);
	}

	void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		run(20);
	}

	void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		run(20);
	}

	/** The track info dialog's shown texts; then OK closes it. */
	String trackInfo() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		StringBuilder s = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
				R.id.description_text}) {
			TextView text = dialog.findViewById(id);
			if (text.getVisibility() == View.VISIBLE) s.append(text.getText()).append("\n");
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Android prepares a managed dialog on each show, Robolectric only when it makes it: make it anew.
		screen.removeDialog(2);
		return s.toString();
	}

	/** What trackInfoOfTheFirstThreeRows shows for the tracks of stubs/media. */
	static final String TRACK_INFO = "Tone\nA second of a plain 440 Hz tone, bundled with the app\n--\n"
			+ "Tone (download)\nThe Testers\n2024\nThe same tone as a remote file\n--\n"
			+ "Tone radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
			+ "Bitrate: 128 kbit/s\nThe tone played in a loop as a live stream\n--\n";

	/** Track info of the asset, the remote file and the live stream (rows 0, 1, 2). */
	String trackInfoOfTheFirstThreeRows() throws Exception {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			pick(i, "Track info");
			s.append(trackInfo()).append("--\n");
		}
		return s.toString();
	}

	/**
	 * Track info of the live stream (row 2) while its server answers a page without status line;
	 * then the saved state's value under key, where the screen keeps the last bad page.
	 */
	String trackInfoOfAStreamWithABadPage(String key) throws Exception {
		server.stop();
		server = null;
		HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), MediaServer.DEFAULT_PORT), 0);
		bad.createContext("/", exchange -> {
			byte[] page = "<html>no status</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		bad.start();
		try {
			pick(2, "Track info");
		} finally {
			bad.stop(0);
		}
		Bundle state = new Bundle();
		String info = trackInfo();
		controller.saveInstanceState(state);
		return info + state.getString(key);
	}

	String sharedText() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}
}

package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
 * The screens of issue 10 as Audio301323Test drives its screen: opened from the home screen by
 * title, services run as Android runs them, remote tracks from MediaServer on localhost:8765.
 * Each screen lists tone.wav (asset), the remote tone.wav, the live stream and the feed's episode.
 */
abstract class Issue10Screens<T extends Activity> {

	@Rule
	public TemporaryFolder media = new TemporaryFolder();
	final Application app = RuntimeEnvironment.getApplication();
	MediaServer server;
	AudioService service;
	ActivityController<T> controller;
	T screen;
	private final Class<T> type;
	private final String title;

	Issue10Screens(Class<T> type, String title) {
		this.type = type;
		this.title = title;
	}

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(125000, 10));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (String name : new String[] {"tone.wav", "podcast.xml"}) {
			Files.copy(new File("stubs/media", name).toPath(), new File(media.getRoot(), name).toPath());
		}
		server = MediaServer.start(MediaServer.DEFAULT_PORT, media.getRoot());
		service = StartApp.bindAudioService();
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	void open() throws Exception {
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

	/** Opens the screen, taps the feed's episode and checks that it plays and is marked. */
	void tapPlaysTheEpisode() throws Exception {
		open();
		assertEquals(">Tone|Tone (download)|Tone radio|Episode 1: A plain tone|", rows());
		row(3).performClick();
		run(20);
		assertEquals("Playing Episode 1: A plain tone || 0:00/2:05", controls());
		assertEquals("Tone|Tone (download)|Tone radio|>Episode 1: A plain tone|", rows());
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

	/** Track info of the asset, the remote file (artist and year from its tags) and the live stream. */
	void trackInfoOfEachKind() throws Exception {
		String remote = "http://localhost:8765/tone.wav";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		open();
		pick(0, "Track info");
		assertEquals("Tone\nA second of a plain 440 Hz tone, bundled with the app\n", trackInfo());
		pick(1, "Track info");
		assertEquals("Tone (download)\nThe Testers\n2024\nThe same tone as a remote file\n", trackInfo());
		pick(2, "Track info");
		assertEquals("Tone radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s\nThe tone played in a loop as a live stream\n", trackInfo());
	}

	/** Asks for the stream's track info while its server answers every page with the html. */
	void streamInfoFromABadPage(String html) throws Exception {
		open();
		server.stop();
		server = null;
		HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), MediaServer.DEFAULT_PORT), 0);
		bad.createContext("/", exchange -> {
			byte[] page = html.getBytes("UTF-8");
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
	}
}

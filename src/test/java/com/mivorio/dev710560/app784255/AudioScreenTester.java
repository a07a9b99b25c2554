package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import org.junit.rules.ExternalResource;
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
 * An audio screen as a user meets it, as a rule: a copy of stubs/media served by MediaServer on
 * localhost:8765, the remote tone.wav tagged "The Testers", 2024, genre "Sine"; AudioService bound
 * and started services run as Android runs them (StartApp); every track 2:05 long. Before each test
 * the screen is opened from the home screen by its title.
 */
class AudioScreenTester<T extends Activity> extends ExternalResource {

	/** What trackInfos() shows on a screen that keeps the tracks of stubs/media as they are. */
	static final String TONE_INFOS = "Tone\nA second of a plain 440 Hz tone, bundled with the app\n|"
			+ "Tone (download)\nThe Testers\n2024\nThe same tone as a remote file\n|"
			+ "Tone radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
			+ "Bitrate: 128 kbit/s\nThe tone played in a loop as a live stream\n|";

	/** What trackInfoFromABadStatusPage(2) gives on such a screen. */
	static final String TONE_BAD_PAGE = "Tone radio\nThe tone played in a loop as a live stream\n|<html>no status</html>";

	final TemporaryFolder media = new TemporaryFolder();
	MediaServer server;
	AudioService service;
	ActivityController<T> controller;
	T screen;
	private final Class<T> type;
	private final String title;

	AudioScreenTester(Class<T> type, String title) {
		this.type = type;
		this.title = title;
	}

	@Override
	protected void before() throws Throwable {
		media.create();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(125000, 10));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (String name : new String[] {"tone.wav", "podcast.xml"}) {
			Files.copy(new File("stubs/media", name).toPath(), new File(media.getRoot(), name).toPath());
		}
		DataSource remote = DataSource.toDataSource("http://localhost:8765/tone.wav", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_GENRE, "Sine");
		server = MediaServer.start(MediaServer.DEFAULT_PORT, media.getRoot());
		service = StartApp.bindAudioService();
		open();
	}

	@Override
	protected void after() {
		if (server != null) server.stop();
		media.delete();
	}

	/** Taps the home screen's entry with the title and starts the screen it opens. */
	void open() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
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

	/** The player's state, then the title, play or pause button and times the screen shows. */
	String controls() {
		return service.getState() + " " + text(R.id.track_title) + " "
				+ (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "||" : ">") + " "
				+ text(R.id.time_current) + "/" + text(R.id.time_total);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	void tap(int position) throws Exception {
		row(position).performClick();
		run(20);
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

	/** The text the screen last shared. */
	String shared() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Taps the feed's episode of a screen with the tracks of stubs/media: it plays and is marked. */
	void tapPlaysTheEpisode() throws Exception {
		assertEquals(">Tone|Tone (download)|Tone radio|Episode 1: A plain tone|", rows());
		tap(3);
		assertEquals("Playing Episode 1: A plain tone || 0:00/2:05", controls());
		assertEquals("Tone|Tone (download)|Tone radio|>Episode 1: A plain tone|", rows());
	}

	/** Picks "Track info" on the row and returns the texts its dialog shows, one a line; then OK closes it. */
	String trackInfo(int row) throws Exception {
		pick(row, "Track info");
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

	/** The track info of the asset, the remote file and the live stream (rows 0 to 2), "|" after each. */
	String trackInfos() throws Exception {
		return trackInfo(0) + "|" + trackInfo(1) + "|" + trackInfo(2) + "|";
	}

	/**
	 * The track info of the row while the stream's server answers with a page without a status
	 * line, then "|" and the page the screen keeps as its last bad page (saved state LastBad7Html).
	 */
	String trackInfoFromABadStatusPage(int row) throws Exception {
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
		String info;
		try {
			info = trackInfo(row);
		} finally {
			bad.stop(0);
		}
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		return info + "|" + state.getString("LastBad7Html");
	}
}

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
 * The setup of Audio301323Test for the screens of issue 9, as a rule: a copy of stubs/media served
 * on localhost:8765, AudioService bound as Android binds it, every track 2:05 long; a screen opened
 * from the home screen by its title, and the steps the tests take on it.
 */
class Issue9Screens<T extends Activity> extends ExternalResource {

	final TemporaryFolder media = new TemporaryFolder();
	MediaServer server;
	AudioService service;
	ActivityController<T> controller;
	T screen;
	private final Class<T> type;
	private final String title;

	Issue9Screens(Class<T> type, String title) {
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
		String remote = "http://localhost:8765/tone.wav";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
		server = MediaServer.start(MediaServer.DEFAULT_PORT, media.getRoot());
		service = StartApp.bindAudioService();
	}

	@Override
	protected void after() {
		if (server != null) server.stop();
		media.delete();
	}

	T open() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Home000000 home = Robolectric.buildActivity(Home000000.class, launch).setup().get();
		controller = Robolectric.buildActivity(type, HomeTest.open(home, title)).setup();
		screen = controller.get();
		run(20);
		return screen;
	}

	void run(int millis) throws Exception {
		StartApp.runStartedServices(service);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		StartApp.runStartedServices(service);
	}

	View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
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

	/** Player state, shown title and times. */
	String controls() {
		return service.getState() + " " + text(R.id.track_title) + " " + text(R.id.time_current) + "/" + text(R.id.time_total);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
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

	/** The track info dialog's shown texts; then OK closes it, and it is made anew next time. */
	String trackInfo(int dialogId) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		StringBuilder s = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
				R.id.description_text}) {
			TextView text = dialog.findViewById(id);
			if (text.getVisibility() == View.VISIBLE) s.append(text.getText()).append("|");
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.removeDialog(dialogId);
		return s.toString();
	}

	/**
	 * Track info of rows 0 to 2 (asset, remote file, live stream), through the context menu item;
	 * then of the stream again when its server answers with a page without status line, and the
	 * page the screen keeps as its last bad one.
	 */
	String trackInfos(String item, int dialogId) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int row = 0; row < 3; row++) {
			pick(row, item);
			s.append(trackInfo(dialogId)).append("\n");
		}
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
			pick(2, item);
		} finally {
			bad.stop(0);
		}
		s.append(trackInfo(dialogId)).append("\n");
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		return s.append("kept ").append(state.getString("LastBad7Html")).toString();
	}
}

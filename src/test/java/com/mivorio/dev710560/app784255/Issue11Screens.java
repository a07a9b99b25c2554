package com.mivorio.dev710560.app784255;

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
 * An audio screen as a user meets it, the way Audio301323Test drives it: opened from the home screen,
 * its services run as Android runs them (StartApp), its remote tracks served by MediaServer on
 * localhost:8765 from a copy of stubs/media; every track is 2:05 long and its remote file tone.wav
 * is tagged "The Testers", 2024. Used by the screen tests of issue 11.
 */
final class Issue11Screens {

	static final String REMOTE = "http://localhost:8765/tone.wav";

	MediaServer server;
	final AudioService service;
	ActivityController<? extends Activity> controller;
	Activity screen;

	Issue11Screens(File media) throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(125000, 10));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (String name : new String[] {"tone.wav", "podcast.xml"}) {
			Files.copy(new File("stubs/media", name).toPath(), new File(media, name).toPath());
		}
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		server = MediaServer.start(MediaServer.DEFAULT_PORT, media);
		service = StartApp.bindAudioService();
	}

	void stop() {
		if (server != null) server.stop();
	}

	/** Taps the home screen's entry with the title and starts the screen it opens. */
	<A extends Activity> A open(Class<A> type, String title) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Home000000 home = Robolectric.buildActivity(Home000000.class, launch).setup().get();
		ActivityController<A> opened = Robolectric.buildActivity(type, HomeTest.open(home, title)).setup();
		controller = opened;
		screen = opened.get();
		run(20);
		return opened.get();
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

	/** The player's state, the shown title and which of play and pause shows. */
	String controls() {
		return service.getState() + " " + ((TextView) screen.findViewById(R.id.track_title)).getText() + " "
				+ (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "||" : ">");
	}

	void tap(int position) throws Exception {
		row(position).performClick();
		run(20);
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

	/** The track info of the row: the dialog's shown texts, one a line; then OK closes it. */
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

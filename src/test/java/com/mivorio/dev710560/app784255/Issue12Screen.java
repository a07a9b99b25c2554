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

import org.junit.rules.ExternalResource;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import server.MediaServer;

/**
 * An audio screen of issue 12 as Audio301323Test drives its screen: opened by its title from the
 * launcher's home screen, its services run as Android runs them (StartApp), its remote tracks served
 * by MediaServer on localhost:8765 from a copy of stubs/media; every track is 2:05 long.
 */
class Issue12Screen<A extends Activity> extends ExternalResource {

	private final Class<A> type;
	private final String title;
	private final Application app = RuntimeEnvironment.getApplication();
	private File media;
	MediaServer server;
	AudioService service;
	ActivityController<A> controller;
	A screen;

	Issue12Screen(Class<A> type, String title) {
		this.type = type;
		this.title = title;
	}

	@Override
	protected void before() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(125000, 10));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		media = Files.createTempDirectory("media").toFile();
		for (String name : new String[] {"tone.wav", "podcast.xml"}) {
			Files.copy(new File("stubs/media", name).toPath(), new File(media, name).toPath());
		}
		server = MediaServer.start(MediaServer.DEFAULT_PORT, media);
		service = StartApp.bindAudioService();
	}

	@Override
	protected void after() {
		if (server != null) server.stop();
		for (File file : media.listFiles()) file.delete();
		media.delete();
	}

	A open() throws Exception {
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

	void tap(int position) throws Exception {
		row(position).performClick();
		run(20);
	}

	private View row(int position) {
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

	/** Gives the remote tone.wav an artist and a year in its tags. */
	static void tagRemoteTone() {
		String remote = "http://localhost:8765/tone.wav";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
	}

	/** Picks "Track info" on the row and returns the texts its dialog shows; then OK closes it. */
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
}

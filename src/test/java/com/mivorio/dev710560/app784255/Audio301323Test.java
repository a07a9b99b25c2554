package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import server.MediaServer;

/**
 * Audio301323 as a user meets it: opened from the launcher's home screen, its services run as
 * Android runs them (StartApp), its remote tracks served by MediaServer on localhost:8765 from a
 * copy of stubs/media. ShadowMediaPlayer stands for the decoder: every track is 2:05 long and
 * prepares in 10 ms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301323Test {

	@Rule
	public TemporaryFolder media = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private MediaServer server;
	private AudioService service;
	private ActivityController<Audio301323> controller;
	private Audio301323 screen;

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

	private void open() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Home000000 home = Robolectric.buildActivity(Home000000.class, launch).setup().get();
		controller = Robolectric.buildActivity(Audio301323.class, HomeTest.open(home, "Tones")).setup();
		screen = controller.get();
		run(20);
	}

	private void run(int millis) throws Exception {
		StartApp.runStartedServices(service);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		StartApp.runStartedServices(service);
	}

	private String rows() {
		StringBuilder s = new StringBuilder();
		RecyclerView list = screen.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			s.append(row.findViewById(R.id.row_current_mark).getVisibility() == View.VISIBLE ? ">" : "")
					.append(((TextView) row.findViewById(R.id.row_title)).getText()).append("|");
		}
		return s.toString();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String controls() {
		return service.getState() + " " + text(R.id.track_title) + " "
				+ (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "||" : ">") + " "
				+ text(R.id.time_current) + "/" + text(R.id.time_total);
	}

	private static boolean spinning(View view) {
		if (view.getClass() == ProgressBar.class && view.isShown()) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (spinning(((ViewGroup) view).getChildAt(i))) return true;
			}
		}
		return false;
	}

	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses the row and picks the item of its context menu. */
	private void pick(int row, String item) throws Exception {
		row(row).performLongClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (item.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) menu.clickOnItem(i);
		}
		run(20);
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		run(20);
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		run(20);
	}

	@Test
	public void listShowsTheTracksWithTheFeedsEpisodes() throws Exception {
		open();
		assertEquals(">Tone|Tone (download)|Tone radio|Episode 1: A plain tone|", rows());
		assertEquals("Stopped  > 0:00/0:00", controls());
	}

	@Test
	public void tappingARowPlaysIt() throws Exception {
		open();
		row(3).performClick();
		run(20);
		assertEquals("Playing Episode 1: A plain tone || 0:00/2:05", controls());
		assertEquals("Tone|Tone (download)|Tone radio|>Episode 1: A plain tone|", rows());
	}

	@Test
	public void playPauseStopNextAndPrevious() throws Exception {
		open();
		click(R.id.play);
		assertEquals("Playing Tone || 0:00/2:05", controls());
		click(R.id.pause);
		assertEquals("Paused Tone > 0:00/2:05", controls());
		click(R.id.play);
		assertEquals("Playing Tone || 0:00/2:05", controls());
		click(R.id.next);
		assertEquals("Playing Tone (download) || 0:00/2:05", controls());
		assertEquals("Tone|>Tone (download)|Tone radio|Episode 1: A plain tone|", rows());
		click(R.id.prev);
		assertEquals("Playing Tone || 0:00/2:05", controls());
		menu(R.id.stop);
		assertEquals("Stopped  > 0:00/2:05", controls());
	}

	@Test
	public void seekBarAndTimesFollowThePlayerAndTheUsersDrag() throws Exception {
		open();
		click(R.id.play);
		run(3000);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals("Playing Tone || 0:03/2:05", controls());
		assertEquals(125000, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		run(0);
		assertEquals("Playing Tone || 1:01/2:05", controls());
	}

	@Test
	public void shuffleAndRepeatToggleWithToastsAndAreKeptAcrossARestart() throws Exception {
		open();
		List<String> toasts = new ArrayList<String>();
		for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_shuffle,
				R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat}) {
			click(id);
			toasts.add(ShadowToast.getTextOfLatestToast());
		}
		assertEquals("[Shuffle is on, Shuffle is off, Shuffle is on, Repeating the current song, Repeating all songs,"
				+ " Repeat is off, Repeating the current song]", toasts.toString());
		controller.pause().stop().destroy();
		open();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsWhatPlaysOrTheChosenRow() throws Exception {
		open();
		pick(2, "Share");
		assertEquals("Listening to Tone radio http://localhost:8765/stream", sharedText());
		click(R.id.next);
		menu(R.id.share);
		assertEquals("Listening to Tone (download) http://localhost:8765/tone.wav", sharedText());
	}

	private String sharedText() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The track info dialog's shown texts; then OK closes it. */
	private String trackInfo() {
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

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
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

	@Test
	public void aStreamPageWithoutStatusLineShowsTheTrackAloneAndIsKeptAsLastBadPage() throws Exception {
		open();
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
		assertEquals("Tone radio\nThe tone played in a loop as a live stream\n", trackInfo());
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals("<html>no status</html>", state.getString("LastBad7Html"));
	}

	@Test
	public void refreshExpandsThePlaylistAgainFromItsFeed() throws Exception {
		open();
		File feed = new File(media.getRoot(), "podcast.xml");
		String xml = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
		Files.write(feed.toPath(), xml.replace("<item>", "<item><title>Episode 2</title><enclosure url=\"http://localhost:8765/tone.wav\"/></item><item>")
				.getBytes("UTF-8"));
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(spinning(screen.getWindow().getDecorView()));
		run(20);
		assertFalse(spinning(screen.getWindow().getDecorView()));
		assertEquals(">Tone|Tone (download)|Tone radio|Episode 2|Episode 1: A plain tone|", rows());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception {
		open();
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Exercises the "Tones" screen end to end through AudioScreenTester: list rows, player controls,
 * the seek bar, the shuffle and repeat toggles, sharing, track info, rotation, service binding and
 * the playlist manager's refresh and cancel paths. Each test starts from a screen already opened
 * and idled for 20 ms. The rule's tap, click, pick and menu helpers run the started services and
 * idle the main looper, so assertions see settled views. The two tests that touch the binding or
 * the playlist manager directly read their results from the application's shadow instead.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
	public AudioScreenTester<Audio301323> app = new AudioScreenTester<>(Audio301323.class, "Tones");

	/**
	 * Walks the view tree depth first and reports whether any view of exactly class ProgressBar is
	 * shown; because the class is compared with ==, a subclass such as SeekBar never counts, so
	 * the screen's seek bar cannot make this true.
	 */
	private static boolean spinning(View view) {
		if (view.getClass() == ProgressBar.class && view.isShown()) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (spinning(((ViewGroup) view).getChildAt(i))) return true;
			}
		}
		return false;
	}

	@Test
	public void listShowsTheTracksWithTheFeedsEpisodes() throws Exception {
		assertEquals(">Tone|Tone (download)|Tone radio|Episode 1: A plain tone|", app.rows());
		// controls() joins the state and the title with single spaces, so the empty title before
		// anything plays gives two spaces, and the total is still 0:00.
		assertEquals("Stopped  > 0:00/0:00", app.controls());
	}

	@Test
	public void tappingARowPlaysIt() throws Exception {
		app.tap(3);
		assertEquals("Playing Episode 1: A plain tone || 0:00/2:05", app.controls());
		assertEquals("Tone|Tone (download)|Tone radio|>Episode 1: A plain tone|", app.rows());
	}

	@Test
	public void playPauseStopNextAndPrevious() throws Exception {
		// With no row tapped, play starts row 0, the row that rows() marks as current.
		app.click(R.id.play);
		assertEquals("Playing Tone || 0:00/2:05", app.controls());
		app.click(R.id.pause);
		assertEquals("Paused Tone > 0:00/2:05", app.controls());
		app.click(R.id.play);
		assertEquals("Playing Tone || 0:00/2:05", app.controls());
		app.click(R.id.next);
		assertEquals("Playing Tone (download) || 0:00/2:05", app.controls());
		assertEquals("Tone|>Tone (download)|Tone radio|Episode 1: A plain tone|", app.rows());
		// From row 1, previous returns to row 0.
		app.click(R.id.prev);
		assertEquals("Playing Tone || 0:00/2:05", app.controls());
		// Stop is reached through the options menu; the shown total keeps 2:05 after stopping.
		app.menu(R.id.stop);
		assertEquals("Stopped  > 0:00/2:05", app.controls());
	}

	@Test
	public void seekBarAndTimesFollowThePlayerAndTheUsersDrag() throws Exception {
		app.click(R.id.play);
		// 3000 ms of looper time moves the shown position from 0:00 to 0:03.
		app.run(3000);
		SeekBar seekBar = app.screen.findViewById(R.id.seekbar);
		assertEquals("Playing Tone || 0:03/2:05", app.controls());
		// The bar's max is the track length in milliseconds: 2:05 is 125000 ms, the length the
		// rule gives every track.
		assertEquals(125000, seekBar.getMax());
		// Calls the listener as a user drag (fromUser true) to 61000 ms, shown as 1:01; run(0)
		// flushes posted work without moving the clock.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		app.run(0);
		assertEquals("Playing Tone || 1:01/2:05", app.controls());
	}

	@Test
	public void shuffleAndRepeatToggleWithToastsAndAreKeptAcrossARestart() throws Exception {
		List<String> toasts = new ArrayList<String>();
		// Shuffle toggles on and off; repeat cycles through one track, all tracks and off, so the
		// fourth repeat click is back at one track.
		for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_shuffle,
				R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat}) {
			app.click(id);
			toasts.add(ShadowToast.getTextOfLatestToast());
		}
		assertEquals("[Shuffle is on, Shuffle is off, Shuffle is on, Repeating the current song, Repeating all songs,"
				+ " Repeat is off, Repeating the current song]", toasts.toString());
		// open() reassigns controller and screen but not service, so the modes below are read from
		// the same service bound in before().
		app.controller.pause().stop().destroy();
		app.open();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, app.service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, app.service.getShuffleMode());
		// After the restart the toggles carry on from the kept modes: shuffle turns off and repeat
		// moves from one track to all.
		app.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		app.click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsWhatPlaysOrTheChosenRow() throws Exception {
		// Sharing from row 2's context menu sends that row's URL with nothing playing; after next,
		// the menu's share sends the playing row 1 instead.
		app.pick(2, "Share");
		assertEquals("Listening to Tone radio http://localhost:8765/stream", app.shared());
		app.click(R.id.next);
		app.menu(R.id.share);
		assertEquals("Listening to Tone (download) http://localhost:8765/tone.wav", app.shared());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		assertEquals(AudioScreenTester.TONE_INFOS, app.trackInfos());
	}

	@Test
	public void aStreamPageWithoutStatusLineShowsTheTrackAloneAndIsKeptAsLastBadPage() throws Exception {
		assertEquals(AudioScreenTester.TONE_BAD_PAGE, app.trackInfoFromABadStatusPage(2));
	}

	@Test
	public void turnedWhileAnAssetsInfoIsFetchedAndTheListStillLoads() throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		// Holding the tasks instead of running them keeps the track-info fetch pending, so the
		// rotation happens mid-fetch; each held runnable is one submitted task.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		app.pick(0, "Track info");
		assertEquals(1, held.size());
		// recreate() builds a new activity instance; showing dialog 3 on it submits one more task,
		// taking the held count from 1 to 2.
		Audio301323 turned = app.controller.recreate().get();
		// Android shows the restored progress dialog again; Robolectric leaves that to the test.
		turned.showDialog(3);
		assertEquals(2, held.size());
	}

	@Test
	public void leftBeforeItsPlayerConnectsTheScreenLetsGoOfTheBinding() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// The count is taken first so the check is relative to the binding the rule's own screen
		// already holds.
		int bound = shadowOf(context).getBoundServiceConnections().size();
		ActivityController<Audio301323> left = Robolectric.buildActivity(Audio301323.class, app.controller.getIntent());
		// create and start add one binding; stopping before any connection arrives must remove it
		// again.
		left.create().start();
		assertEquals(bound + 1, shadowOf(context).getBoundServiceConnections().size());
		left.stop();
		assertEquals(bound, shadowOf(context).getBoundServiceConnections().size());
	}

	@Test
	public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		Audio301323_PlaylistManager manager = Robolectric.buildIntentService(Audio301323_PlaylistManager.class).create().get();
		// The cancel command is delivered before the expand is handled; clearing the broadcasts
		// afterwards leaves only what the expand sends.
		manager.onStartCommand(new Intent(Audio301323_PlaylistManager.ACTION_CANCEL), 0, 1);
		shadowOf(context).clearBroadcastIntents();
		manager.onHandleIntent(new Intent(Audio301323_PlaylistManager.ACTION_EXPAND));
		int errors = 0;
		for (Intent sent : shadowOf(context).getBroadcastIntents()) {
			if (Audio301323_PlaylistManager.BROADCAST_ERROR.equals(sent.getAction())) errors++;
		}
		assertEquals(1, errors);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio301323_PlaylistManager.getStatus(context));
	}

	@Test
	public void refreshExpandsThePlaylistAgainFromItsFeed() throws Exception {
		File feed = new File(app.media.getRoot(), "podcast.xml");
		String xml = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
		// Inserts an Episode 2 item in front of each existing item in the served copy of the feed;
		// with the feed's one episode, refresh should add one row ahead of Episode 1.
		Files.write(feed.toPath(), xml.replace("<item>", "<item><title>Episode 2</title><enclosure url=\"http://localhost:8765/tone.wav\"/></item><item>")
				.getBytes("UTF-8"));
		// The shadow's clickMenuItem is called instead of menu() so that no idling happens before
		// the spinner check.
		shadowOf(app.screen).clickMenuItem(R.id.refresh);
		assertTrue(spinning(app.screen.getWindow().getDecorView()));
		// 20 ms lets the expand finish and the spinner hide again.
		app.run(20);
		assertFalse(spinning(app.screen.getWindow().getDecorView()));
		assertEquals(">Tone|Tone (download)|Tone radio|Episode 2|Episode 1: A plain tone|", app.rows());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception {
		// Nothing has played yet, so there is no current track to go to.
		app.menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}
}

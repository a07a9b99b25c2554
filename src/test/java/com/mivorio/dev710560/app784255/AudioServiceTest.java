/*
 * Tests AudioService on its own, reached the way the screens reach it, with a fake decoder where
 * every track lasts 1000 ms and prepares in 10 ms. Playlists of file tracks are built with
 * Playlist.PlaylistExpander. Commands go in as start intents, and results come from the broadcasts
 * the service sends, which events() collects and then clears. Time moves only when a test idles
 * the main looper, so each idle length is chosen to land just after a prepare or a track end.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.mivorio.dev710560.app784255.AudioService.PlaybackState;
import com.mivorio.dev710560.app784255.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** ShadowMediaPlayer stands for the decoder: every track is 1000 ms long and prepares in 10 ms. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "com.mivorio.dev710560.app784255.";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;

	@Before
	public void setUp() {
		// This applies to every data source unless one is given its own MediaInfo, as
		// playerErrorsReachError does.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 10));
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		start.putExtra(P + "extra.PLAYER_TYPE", 0);
		// As the screens bind it.
		service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class, start)
				.create().get().onBind(start)).serviceRef.get();
	}

	private static Playlist playlist(String... titles) {
		int n = titles.length;
		String[] files = new String[n], empty = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "file:///tracks/" + titles[i] + ".mp3";
			empty[i] = "";
			types[i] = "file";
		}
		return new Playlist.PlaylistExpander("id", "list").expand(files, titles, empty, types).build();
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, service.getClass());
		// A negative index leaves out TRACK_INDEX, for actions that act on the current track.
		if (trackIndex >= 0) intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		service.onStartCommand(intent, 0, 1);
		// idle(0) runs what the command posted without moving the clock, so the 10 ms prepare is
		// still pending afterwards.
		idle(0);
	}

	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The broadcasts since the last call, as "ACTION value" with the extra the screens read. */
	private List<String> events() {
		List<String> events = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Strips the prefix plus "broadcast." so each event reads as the bare action.
			String action = i.getAction().substring((P + "broadcast.").length());
			// Picks the extra that matches the action; any other action, such as ERROR, shows its
			// error message.
			Object value = action.equals("STATE_CHANGED") ? i.getStringExtra(P + "extra.STATE")
					: action.equals("TRACK_CHANGED") ? i.getIntExtra(P + "extra.TRACK_INDEX", -1)
					: action.equals("NOW_PLAYING_TEXT_CHANGED") ? i.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
					: action.equals("POSITION_CHANGED") ? i.getIntExtra(P + "extra.SEEK_POSITION", -1)
					: i.getStringExtra(P + "extra.ERROR_MESSAGE");
			events.add(action + " " + value);
		}
		// Clearing makes each call return only what happened since the previous call.
		shadowOf(app).clearBroadcastIntents();
		return events;
	}

	private static List<String> list(String... items) {
		return java.util.Arrays.asList(items);
	}

	@Test
	public void playsTwoTracksThroughTheStartedActions() {
		Playlist playlist = playlist("A", "B");
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		assertEquals(list("TRACK_CHANGED 0", "NOW_PLAYING_TEXT_CHANGED A", "STATE_CHANGED Preparing"), events());
		idle(10);
		assertEquals(list("STATE_CHANGED Playing"), events());
		assertTrue(service.isPlaying() && service.hasTrack());
		assertEquals(1000, service.getDuration());
		assertEquals(PlaybackState.Playing, playlist.playerState);
		// 1010 ms covers the rest of A's 1000 ms plus B's 10 ms prepare, so B is already playing
		// when the events are read.
		idle(1010);
		assertEquals(list("TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED B", "STATE_CHANGED Preparing",
				"STATE_CHANGED Playing"), events());
		assertEquals("B", service.getCurrentItem().title);
	}

	@Test
	public void pauseResumeSeekNextPreviousStop() {
		service.setPlaylist(playlist("A", "B", "C"));
		send(service.getPlayAction(), 1);
		// The 410 ms are 10 ms of prepare plus 400 ms of playback, which is why the position reads
		// 400; the further 400 ms spent paused do not move it.
		idle(410);
		events();
		send(service.getPauseAction(), -1);
		idle(400);
		assertEquals(list("STATE_CHANGED Paused"), events());
		assertEquals(400, service.getPosition());
		// Play sent while paused gives only STATE_CHANGED Playing: no track change and no new
		// prepare.
		send(service.getPlayAction(), 1);
		assertEquals(list("STATE_CHANGED Playing"), events());
		service.seekTo(900);
		idle(0);
		assertEquals(list("POSITION_CHANGED 900"), events());
		// Next moves from B to C; the two previous commands then step back from C to B and then to
		// A.
		send(service.getNextAction(), -1);
		assertEquals("C", service.getNowPlayingText());
		send(service.getPreviousAction(), -1);
		send(service.getPreviousAction(), -1);
		assertEquals("A", service.getNowPlayingText());
		idle(10);
		events();
		send(service.getStopAction(), -1);
		assertEquals(list("STATE_CHANGED Stopped"), events());
		assertTrue(service.isStopped() && !service.hasTrack());
		// After stop, the position reads -1 and there is no track.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void endOfTheLastTrackFollowsTheRepeatMode() {
		// Each mode plays the last track, B, to its end: OFF stops and clears the current index,
		// ONE_TRACK plays B again, and ALL_TRACKS wraps to A. The expected string is the title
		// after the first end followed by the title after the second.
		String[] next = { null, "BB", "AB" };
		RepeatMode[] modes = { RepeatMode.OFF, RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS };
		for (int m = 0; m < modes.length; m++) {
			Playlist playlist = playlist("A", "B");
			service.setPlaylist(playlist);
			service.setRepeatMode(modes[m]);
			send(service.getPlayAction(), 1);
			idle(1010);
			if (next[m] == null) {
				assertTrue(service.isStopped());
				assertEquals(-1, playlist.getCurrentIndex());
			} else {
				String played = service.getNowPlayingText();
				idle(1010);
				assertEquals(next[m], played + service.getNowPlayingText());
			}
			assertEquals(modes[m], playlist.repeatMode);
			events();
		}
	}

	@Test
	public void shuffleFollowsThePlaylistsOrder() {
		Playlist playlist = playlist("A", "B", "C");
		// Shuffle with the order 0, 2, 1: starting at row 0, each track end follows that order, so
		// the titles come out A, C, B.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffleOrder = new int[] { 0, 2, 1 };
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		StringBuilder played = new StringBuilder(service.getNowPlayingText());
		for (int i = 0; i < 2; i++) {
			idle(1010);
			played.append(service.getNowPlayingText());
		}
		assertEquals("ACB", played.toString());
	}

	@Test
	public void playerErrorsReachError() {
		MediaInfo broken = new MediaInfo(1000, 10);
		// B fails 300 ms into playback; 400 ms of idle covers the 10 ms prepare plus those 300 ms,
		// so the last two events are Stopped and then the error.
		broken.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:///tracks/B.mp3"), broken);
		Playlist playlist = playlist("A", "B");
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);
		idle(400);
		List<String> events = events();
		assertEquals(list("STATE_CHANGED Stopped", "ERROR Unable to play B"),
				events.subList(events.size() - 2, events.size()));
		// An asset that is not in the app: the data source cannot be opened.
		Playlist assets = new Playlist.PlaylistExpander("assets", "list").expand(new String[] { "missing.mp3" },
				new String[] { "M" }, new String[] { "" }, new String[] { "asset" }).build();
		// An asset track in the folder "audio" whose file does not exist.
		assets.folder = "audio";
		service.setPlaylist(assets);
		send(service.getPlayAction(), 0);
		// Only the fifth event after play is checked here.
		assertEquals("ERROR Unable to play M", events().get(4));
		assertFalse(service.hasTrack());
	}
}

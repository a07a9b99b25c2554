/*
 * Drives the Audio301213 screen through the AudioScreenTester rule and compares what it shows with
 * literal strings. Each test starts from a new screen found by its label.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Audio301213 ("Snaps") opened from the home screen;
 * its track info goes through its companions MediaResultListener, Audio301213_TrackInfoCallback,
 * TrackInfoRunnable and TrackInfoFailureRunnable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301213Test {

	@Rule
	public AudioScreenTester<Audio301213> app = new AudioScreenTester<>(Audio301213.class, "Snaps");

	@Test
	public void listsItsTracksAndPlaysTheTappedOne() throws Exception {
		// Rows are listed in order, each ending in "|", and ">" marks the current track; the first
		// row is current before any tap.
		assertEquals(">Click|Click (download)|Click radio|Episode 1: A plain tone|", app.rows());
		app.tap(1);
		// Tapping row 1 starts it, and the controls read "Playing", the title and the play time
		// pair in m:ss.
		assertEquals("Playing Click (download) || 0:00/2:05", app.controls());
		assertEquals("Click|>Click (download)|Click radio|Episode 1: A plain tone|", app.rows());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStreamThenABadStatusPage() throws Exception {
		// The asset row shows only its title and description, while the remote file also shows its
		// tags.
		assertEquals("Click\nThe bundled tone as a click\n", app.trackInfo(0));
		assertEquals("Click (download)\nThe Testers\n2024\nThe click as a remote file\n", app.trackInfo(1));
		// For a live stream the server status is shown: listener counts, online state and bitrate.
		assertEquals("Click radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s\nThe click in a loop as a live stream\n", app.trackInfo(2));
		// With a bad status page only the title and description are left, followed by "|" and the
		// page body.
		assertEquals("Click radio\nThe click in a loop as a live stream\n|<html>no status</html>", app.trackInfoFromABadStatusPage(2));
	}
}

/*
 * Drives the Audio301286 screen, whose rows are ping tracks, through an AudioScreenTester rule.
 * The first test follows a tap from the list marker to the player line; the second reads the info
 * text of an asset, a remote file and a live stream, then of the stream when its status page is
 * bad.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Audio301286 ("Pops") opened from the home screen;
 * its track info goes through its companions TrackLoadListener, Audio301286_TrackInfoListener,
 * ShowTrackDialogTask and Audio301286_TrackInfoErrorTask.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301286Test {

	@Rule
	public AudioScreenTester<Audio301286> app = new AudioScreenTester<>(Audio301286.class, "Pops");

	@Test
	public void listsItsTracksAndPlaysTheTappedOne() throws Exception {
		assertEquals(">Ping|Ping (download)|Ping radio|Episode 1: A plain tone|", app.rows());
		// Zero-based, so the second row, the download, becomes the playing track with its time at
		// 0:00/2:05.
		app.tap(1);
		assertEquals("Playing Ping (download) || 0:00/2:05", app.controls());
		assertEquals("Ping|>Ping (download)|Ping radio|Episode 1: A plain tone|", app.rows());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStreamThenABadStatusPage() throws Exception {
		assertEquals("Ping\nThe bundled tone as a ping\n", app.trackInfo(0));
		assertEquals("Ping (download)\nThe Testers\n2024\nThe ping as a remote file\n", app.trackInfo(1));
		assertEquals("Ping radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s\nThe ping in a loop as a live stream\n", app.trackInfo(2));
		// The stream fields vanish, leaving title and description, and the bad page itself follows
		// the bar.
		assertEquals("Ping radio\nThe ping in a loop as a live stream\n|<html>no status</html>", app.trackInfoFromABadStatusPage(2));
	}
}

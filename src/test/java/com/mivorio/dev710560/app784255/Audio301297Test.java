/*
 * Checks the Audio301297 screen, with trill tracks, through an AudioScreenTester rule: one test
 * follows a tap through the list and player, the other reads three track infos and then the
 * stream's info from a bad status page.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Audio301297 ("Warbles") opened from the home screen;
 * its track info goes through its companions $16..$19.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301297Test {

	@Rule
	public AudioScreenTester<Audio301297> app = new AudioScreenTester<>(Audio301297.class, "Warbles");

	@Test
	public void listsItsTracksAndPlaysTheTappedOne() throws Exception {
		assertEquals(">Trill|Trill (download)|Trill radio|Episode 1: A plain tone|", app.rows());
		// Tapping zero-based row 1 plays the download and moves the > marker onto it.
		app.tap(1);
		assertEquals("Playing Trill (download) || 0:00/2:05", app.controls());
		assertEquals("Trill|>Trill (download)|Trill radio|Episode 1: A plain tone|", app.rows());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStreamThenABadStatusPage() throws Exception {
		assertEquals("Trill\nThe bundled tone as a trill\n", app.trackInfo(0));
		assertEquals("Trill (download)\nThe Testers\n2024\nThe trill as a remote file\n", app.trackInfo(1));
		// The stream's second line is empty, and the lines after it come from its status, ending
		// with its own description.
		assertEquals("Trill radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s\nThe trill in a loop as a live stream\n", app.trackInfo(2));
		assertEquals("Trill radio\nThe trill in a loop as a live stream\n|<html>no status</html>", app.trackInfoFromABadStatusPage(2));
	}
}

/*
 * Runs the Audio301291 screen, whose rows are bell tracks, under an AudioScreenTester rule and
 * asserts on what it shows as strings: rows and controls around a tap, three track infos, and the
 * stream row's info from a bad status page.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301291 ("Gongs") opened from the home screen; see AudioScreenTester. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301291Test {

	/**
	 * A new instance per test method means each test starts from an untouched screen.
	 */
	@Rule
	public AudioScreenTester<Audio301291> app = new AudioScreenTester<>(Audio301291.class, "Gongs");

	@Test
	public void listsItsTracksAndPlaysTheTappedOne() throws Exception {
		assertEquals(">Bell|Bell (download)|Bell radio|Episode 1: A plain tone|", app.rows());
		// Index 1, counted from zero, is the download row.
		app.tap(1);
		assertEquals("Playing Bell (download) || 0:00/2:05", app.controls());
		assertEquals("Bell|>Bell (download)|Bell radio|Episode 1: A plain tone|", app.rows());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		assertEquals("Bell\nThe bundled tone as a bell\n", app.trackInfo(0));
		assertEquals("Bell (download)\nThe Testers\n2024\nThe bell as a remote file\n", app.trackInfo(1));
		assertEquals("Bell radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s\nThe bell in a loop as a live stream\n", app.trackInfo(2));
	}

	@Test
	public void aStreamPageWithoutStatusLineShowsTheTrackAloneAndIsKeptAsLastBadPage() throws Exception {
		// Only title and description stay, with the page body after the bar.
		assertEquals("Bell radio\nThe bell in a loop as a live stream\n|<html>no status</html>", app.trackInfoFromABadStatusPage(2));
	}
}

/*
 * Runs the Audio301306 screen, with whistle tracks, under an AudioScreenTester rule and checks it
 * through flattened screen text: a tap on the list, the info of an asset, a download and a stream,
 * and the stream's info once its status page is bad.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301306 ("Whistles") opened from the home screen; see AudioScreenTester. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301306Test {

	/**
	 * Each test gets its own rule and screen, since JUnit creates a new instance per test method.
	 */
	@Rule
	public AudioScreenTester<Audio301306> app = new AudioScreenTester<>(Audio301306.class, "Whistles");

	@Test
	public void listsItsTracksAndPlaysTheTappedOne() throws Exception {
		assertEquals(">Whistle|Whistle (download)|Whistle radio|Episode 1: A plain tone|", app.rows());
		app.tap(1);
		assertEquals("Playing Whistle (download) || 0:00/2:05", app.controls());
		assertEquals("Whistle|>Whistle (download)|Whistle radio|Episode 1: A plain tone|", app.rows());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		assertEquals("Whistle\nThe bundled tone as a whistle\n", app.trackInfo(0));
		assertEquals("Whistle (download)\nThe Testers\n2024\nThe whistle as a remote file\n", app.trackInfo(1));
		// After the empty second line, the stream's info lists its status fields and ends with its
		// description.
		assertEquals("Whistle radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s\nThe whistle in a loop as a live stream\n", app.trackInfo(2));
	}

	@Test
	public void aStreamPageWithoutStatusLineShowsTheTrackAloneAndIsKeptAsLastBadPage() throws Exception {
		assertEquals("Whistle radio\nThe whistle in a loop as a live stream\n|<html>no status</html>", app.trackInfoFromABadStatusPage(2));
	}
}

/*
 * Checks the Audio301287 screen, listing chime tracks, through an AudioScreenTester rule,
 * comparing flattened screen text in three tests: a tap on the list, the info of three rows, and
 * the stream row given a bad status page.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301287 ("Harps") opened from the home screen; see AudioScreenTester. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301287Test {

	@Rule
	public AudioScreenTester<Audio301287> app = new AudioScreenTester<>(Audio301287.class, "Harps");

	@Test
	public void listsItsTracksAndPlaysTheTappedOne() throws Exception {
		assertEquals(">Chime|Chime (download)|Chime radio|Episode 1: A plain tone|", app.rows());
		// The tap at zero-based index 1 moves the > marker from the first row to the download and
		// starts it.
		app.tap(1);
		assertEquals("Playing Chime (download) || 0:00/2:05", app.controls());
		assertEquals("Chime|>Chime (download)|Chime radio|Episode 1: A plain tone|", app.rows());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		assertEquals("Chime\nThe bundled tone as a chime\n", app.trackInfo(0));
		assertEquals("Chime (download)\nThe Testers\n2024\nThe chime as a remote file\n", app.trackInfo(1));
		// The remote file's info carries an artist line and a year line, while the stream has an
		// empty second line and then status fields.
		assertEquals("Chime radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s\nThe chime in a loop as a live stream\n", app.trackInfo(2));
	}

	@Test
	public void aStreamPageWithoutStatusLineShowsTheTrackAloneAndIsKeptAsLastBadPage() throws Exception {
		assertEquals("Chime radio\nThe chime in a loop as a live stream\n|<html>no status</html>", app.trackInfoFromABadStatusPage(2));
	}
}

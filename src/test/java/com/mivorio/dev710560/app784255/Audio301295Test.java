/*
 * Exercises the Audio301295 screen of beep tracks through an AudioScreenTester rule, with each
 * check matching flattened screen text: the list and player after a tap, the info of an asset, a
 * remote file and a stream, and the stream's info from a bad status page.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301295 ("Blips") opened from the home screen; see AudioScreenTester. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301295Test {

	@Rule
	public AudioScreenTester<Audio301295> app = new AudioScreenTester<>(Audio301295.class, "Blips");

	@Test
	public void listsItsTracksAndPlaysTheTappedOne() throws Exception {
		assertEquals(">Beep|Beep (download)|Beep radio|Episode 1: A plain tone|", app.rows());
		app.tap(1);
		// The control line gives the state, the title and the time as 0:00/2:05.
		assertEquals("Playing Beep (download) || 0:00/2:05", app.controls());
		assertEquals("Beep|>Beep (download)|Beep radio|Episode 1: A plain tone|", app.rows());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		assertEquals("Beep\nThe bundled tone as a beep\n", app.trackInfo(0));
		assertEquals("Beep (download)\nThe Testers\n2024\nThe beep as a remote file\n", app.trackInfo(1));
		assertEquals("Beep radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s\nThe beep in a loop as a live stream\n", app.trackInfo(2));
	}

	@Test
	public void aStreamPageWithoutStatusLineShowsTheTrackAloneAndIsKeptAsLastBadPage() throws Exception {
		// The status fields drop out, and the page text follows the bar.
		assertEquals("Beep radio\nThe beep in a loop as a live stream\n|<html>no status</html>", app.trackInfoFromABadStatusPage(2));
	}
}

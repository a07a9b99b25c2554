/*
 * Drives the Audio301305 screen of buzzer tracks through an AudioScreenTester rule in three tests,
 * each comparing the screen read back as strings: rows and controls around a tap, three track
 * infos, and the stream row's info from a bad status page.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301305 ("Buzzers") opened from the home screen; see AudioScreenTester. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301305Test {

	@Rule
	public AudioScreenTester<Audio301305> app = new AudioScreenTester<>(Audio301305.class, "Buzzers");

	@Test
	public void listsItsTracksAndPlaysTheTappedOne() throws Exception {
		assertEquals(">Buzzer|Buzzer (download)|Buzzer radio|Episode 1: A plain tone|", app.rows());
		// At zero-based index 1 the download row is tapped; the rows after show the > marker moved
		// there.
		app.tap(1);
		assertEquals("Playing Buzzer (download) || 0:00/2:05", app.controls());
		assertEquals("Buzzer|>Buzzer (download)|Buzzer radio|Episode 1: A plain tone|", app.rows());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		assertEquals("Buzzer\nThe bundled tone as a buzzer\n", app.trackInfo(0));
		assertEquals("Buzzer (download)\nThe Testers\n2024\nThe buzzer as a remote file\n", app.trackInfo(1));
		assertEquals("Buzzer radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s\nThe buzzer in a loop as a live stream\n", app.trackInfo(2));
	}

	@Test
	public void aStreamPageWithoutStatusLineShowsTheTrackAloneAndIsKeptAsLastBadPage() throws Exception {
		// Status lines drop out, leaving title and description, and the bad page follows after the
		// bar.
		assertEquals("Buzzer radio\nThe buzzer in a loop as a live stream\n|<html>no status</html>", app.trackInfoFromABadStatusPage(2));
	}
}

/*
 * Checks the "Sea Sounds" screen through the AudioScreenTester rule, which opens it from the home
 * screen and idles it before each test, covering three things: tapping the feed's episode, the
 * track-info dialog for the first three rows, and dialog 3 shown with no row picked.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Audio301320 ("Sea Sounds") opened from the home screen; see AudioScreenTester. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301320Test {

	@Rule
	public AudioScreenTester<Audio301320> app = new AudioScreenTester<>(Audio301320.class, "Sea Sounds");

	@Test
	public void tappingARowPlaysIt() throws Exception {
		// rows() puts ">" before the current row, so row 0 starts as current and row 3 is the
		// episode taken from the feed.
		assertEquals(">Wave|Wave (download)|Wave radio|Episode 1: A plain tone|", app.rows());
		app.tap(3);
		assertEquals("Playing Episode 1: A plain tone || 0:00/2:05", app.controls());
		assertEquals("Wave|Wave (download)|Wave radio|>Episode 1: A plain tone|", app.rows());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStreamThroughItsCompanions() throws Exception {
		// trackInfo joins the texts of the dialog's visible fields, one per line, so the stream's
		// blank line is a field that is visible but empty.
		assertEquals("Wave\nA second of a plain 440 Hz tone, bundled with the app\n", app.trackInfo(0));
		assertEquals("Wave (download)\nThe Testers\n2024\nThe same tone as a remote file\n", app.trackInfo(1));
		assertEquals("Wave radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s\nThe tone played in a loop as a live stream\n", app.trackInfo(2));
	}

	@Test
	public void theProgressDialogWithNoWaitingRowClosesAndSaysSo() throws Exception {
		// Shows dialog 3 directly, without picking "Track info" on any row first, then lets 20 ms
		// of main-looper time pass.
		app.screen.showDialog(3);
		app.run(20);
		// Android's removeDialog dismisses and forgets the dialog; Robolectric's only forgets it.
		assertNull(shadowOf(app.screen).getDialogById(3));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}

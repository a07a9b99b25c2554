/*
 * Exercises the Audio301311 screen, whose titles read "Chime" but whose descriptions are the plain
 * tone texts, through an AudioScreenTester rule: a tap on the episode row and the info of the
 * first three rows.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301311 ("Flutes") opened from the home screen; see AudioScreenTester. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301311Test {

	@Rule
	public AudioScreenTester<Audio301311> app = new AudioScreenTester<>(Audio301311.class, "Flutes");

	@Test
	public void tappingARowPlaysIt() throws Exception {
		assertEquals(">Chime|Chime (download)|Chime radio|Episode 1: A plain tone|", app.rows());
		// Counting from zero, tap(3) plays the fourth row, the episode, and the > marker follows
		// it there.
		app.tap(3);
		assertEquals("Playing Episode 1: A plain tone || 0:00/2:05", app.controls());
		assertEquals("Chime|Chime (download)|Chime radio|>Episode 1: A plain tone|", app.rows());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStreamThroughItsCompanions() throws Exception {
		assertEquals("Chime\nA second of a plain 440 Hz tone, bundled with the app\n", app.trackInfo(0));
		assertEquals("Chime (download)\nThe Testers\n2024\nThe same tone as a remote file\n", app.trackInfo(1));
		// The stream's info has an empty second line, then status fields, then its description.
		assertEquals("Chime radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s\nThe tone played in a loop as a live stream\n", app.trackInfo(2));
	}
}

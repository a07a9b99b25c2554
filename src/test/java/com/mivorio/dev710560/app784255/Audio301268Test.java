/*
 * Checks the Audio301268 screen through an AudioScreenTester rule, reading it back as strings: the
 * row list and the controls around a tap, then the info text of three rows, and of a stream whose
 * status page is bad.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Audio301268 ("Horns") opened from the home screen;
 * its track info goes through its companions $16..$19.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301268Test {

	@Rule
	public AudioScreenTester<Audio301268> app = new AudioScreenTester<>(Audio301268.class, "Horns");

	@Test
	public void listsItsTracksAndPlaysTheTappedOne() throws Exception {
		assertEquals(">Siren|Siren (download)|Siren radio|Episode 1: A plain tone|", app.rows());
		// Rows are counted from zero, so index 1 picks the download row; after the tap the >
		// marker leaves the first row for it.
		app.tap(1);
		assertEquals("Playing Siren (download) || 0:00/2:05", app.controls());
		assertEquals("Siren|>Siren (download)|Siren radio|Episode 1: A plain tone|", app.rows());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStreamThenABadStatusPage() throws Exception {
		assertEquals("Siren\nThe bundled tone as a siren\n", app.trackInfo(0));
		assertEquals("Siren (download)\nThe Testers\n2024\nThe siren as a remote file\n", app.trackInfo(1));
		assertEquals("Siren radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s\nThe siren in a loop as a live stream\n", app.trackInfo(2));
		// With a bad status page the stream fields drop out, leaving title and description, and
		// the page body follows after the bar.
		assertEquals("Siren radio\nThe siren in a loop as a live stream\n|<html>no status</html>", app.trackInfoFromABadStatusPage(2));
	}
}

package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301250 ("Murmurs") opened from the home screen; see Issue9Screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301250Test {

	@Rule
	public Issue9Screens<Audio301250> app = new Issue9Screens<Audio301250>(Audio301250.class, "Murmurs");

	@Test
	public void tappingARowPlaysIt() throws Exception {
		app.open();
		assertEquals(">Tone|Tone (download)|Tone radio|Episode 1: A plain tone|", app.rows());
		app.row(3).performClick();
		app.run(20);
		assertEquals("Playing Episode 1: A plain tone 0:00/2:05", app.controls());
		assertEquals("Tone|Tone (download)|Tone radio|>Episode 1: A plain tone|", app.rows());
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileALiveStreamAndABadStatusPage() throws Exception {
		app.open();
		assertEquals("Tone|A second of a plain 440 Hz tone, bundled with the app|\n"
				+ "Tone (download)|The Testers|The same tone as a remote file|\n"
				+ "Tone radio\n\nTest tone|Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s|The tone played in a loop as a live stream|\n"
				+ "Tone radio|The tone played in a loop as a live stream|\nkept <html>no status</html>",
				app.trackInfos("Track info", 2));
	}
}

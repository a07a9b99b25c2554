package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301299 ("Pulses") from the home screen; its track info goes through its companions $16..$19. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301299Test {

	@Rule
	public AudioScreenTester<Audio301299> app = new AudioScreenTester<>(Audio301299.class, "Pulses");

	@Test
	public void tappingARowPlaysIt() throws Exception {
		app.tapPlaysTheEpisode();
	}

	/** The remote file's genre tag is shown where the other screens show its year. */
	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		assertEquals("Tone\nA second of a plain 440 Hz tone, bundled with the app\n|"
				+ "Tone (download)\nThe Testers\nSine\nThe same tone as a remote file\n|"
				+ "Tone radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s\nThe tone played in a loop as a live stream\n|", app.trackInfos());
	}
}

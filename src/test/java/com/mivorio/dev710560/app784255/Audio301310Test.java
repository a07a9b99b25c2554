package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Audio301310 ("Tone Dock") from the home screen; its track info goes through its companions
 * TrackLoadHandler, TrackInfoHandler, ResetTrackDialogRunnable and Audio301310_TrackInfoErrorRunnable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301310Test {

	@Rule
	public AudioScreenTester<Audio301310> app = new AudioScreenTester<>(Audio301310.class, "Tone Dock");

	@Test
	public void tappingARowPlaysIt() throws Exception {
		app.tapPlaysTheEpisode();
	}

	/** A file's info shows its genre tag where the others show its year, and its uri as description. */
	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		assertEquals("Tone\ntone.wav\n|"
				+ "Tone (download)\nThe Testers\nSine\nhttp://localhost:8765/tone.wav\n|"
				+ "Tone radio\n\nTest tone\nOnline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\n"
				+ "Bitrate: 128 kbit/s\nThe tone played in a loop as a live stream\n|", app.trackInfos());
	}
}

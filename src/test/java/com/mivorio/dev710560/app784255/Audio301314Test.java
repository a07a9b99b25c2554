package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Audio301314 ("Tone Vault") from the home screen; its track info goes through its companions
 * Audio301314_TrackLoadListener, TrackInfoDialogListener, TrackDialogRunnable and TrackErrorToastRunnable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301314Test {

	@Rule
	public AudioScreenTester<Audio301314> app = new AudioScreenTester<>(Audio301314.class, "Tone Vault");

	@Test
	public void tappingARowPlaysIt() throws Exception {
		app.tapPlaysTheEpisode();
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		assertEquals(AudioScreenTester.TONE_INFOS, app.trackInfos());
	}
}

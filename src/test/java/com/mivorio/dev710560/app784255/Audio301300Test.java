/*
 * Checks the Audio301300 screen against AudioScreenTester's shared steps and text: a tap check,
 * and the infos of all rows as one string that must equal TONE_INFOS.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301300 ("Dings") from the home screen; its track info goes through its companions $16..$19. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301300Test {

	/**
	 * Recreated for each test, as JUnit makes a new instance per method.
	 */
	@Rule
	public AudioScreenTester<Audio301300> app = new AudioScreenTester<>(Audio301300.class, "Dings");

	@Test
	public void tappingARowPlaysIt() throws Exception {
		app.tapPlaysTheEpisode();
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		assertEquals(AudioScreenTester.TONE_INFOS, app.trackInfos());
	}
}

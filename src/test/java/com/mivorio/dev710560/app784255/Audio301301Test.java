/*
 * Holds the Audio301301 screen to two checks kept in AudioScreenTester: a tap on a row, and all
 * track infos joined into one string matching TONE_INFOS.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301301 ("Trills") from the home screen; its track info goes through its companions $16..$19. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301301Test {

	@Rule
	public AudioScreenTester<Audio301301> app = new AudioScreenTester<>(Audio301301.class, "Trills");

	@Test
	public void tappingARowPlaysIt() throws Exception {
		// The tap and its expected result are defined in the tester and shared with the other
		// screens that call it.
		app.tapPlaysTheEpisode();
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		assertEquals(AudioScreenTester.TONE_INFOS, app.trackInfos());
	}
}

/*
 * Checks the "Drones" screen with AudioScreenTester's shared steps: a tapped row plays, all rows'
 * track info equals TONE_INFOS, and row 2 with a bad status page equals TONE_BAD_PAGE.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301255 ("Drones") opened from the home screen; see AudioScreenTester. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301255Test {

	@Rule
	public AudioScreenTester<Audio301255> app = new AudioScreenTester<>(Audio301255.class, "Drones");

	@Test
	public void tappingARowPlaysIt() throws Exception {
		app.tapPlaysTheEpisode();
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileALiveStreamAndABadStatusPage() throws Exception {
		assertEquals(AudioScreenTester.TONE_INFOS, app.trackInfos());
		assertEquals(AudioScreenTester.TONE_BAD_PAGE, app.trackInfoFromABadStatusPage(2));
	}
}

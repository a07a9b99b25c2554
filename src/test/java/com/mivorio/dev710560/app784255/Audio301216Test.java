/*
 * Checks the "Bells" screen with AudioScreenTester's shared steps: a tapped row plays, every row's
 * track info matches TONE_INFOS, and row 2 with a bad status page matches TONE_BAD_PAGE.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301216 ("Bells") from the home screen; see AudioScreenTester. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301216Test {

	@Rule
	public AudioScreenTester<Audio301216> app = new AudioScreenTester<>(Audio301216.class, "Bells");

	@Test
	public void opensFromTheHomeScreenAndPlaysATappedRow() throws Exception {
		app.tapPlaysTheEpisode();
	}

	@Test
	public void trackInfoThroughItsCompanions() throws Exception {
		assertEquals(AudioScreenTester.TONE_INFOS, app.trackInfos());
		assertEquals(AudioScreenTester.TONE_BAD_PAGE, app.trackInfoFromABadStatusPage(2));
	}
}

/*
 * Opens the Audio301279 screen under an AudioScreenTester rule and holds it to the tester's shared
 * expectations: a tap check, the infos of all rows as one string against TONE_INFOS, and the third
 * row with a bad status page against TONE_BAD_PAGE.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301279 ("Tone Box") from the home screen; its track info goes through its companions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301279Test {

	/**
	 * A new rule per test, as JUnit makes one instance per method.
	 */
	@Rule
	public AudioScreenTester<Audio301279> app = new AudioScreenTester<>(Audio301279.class, "Tone Box");

	@Test
	public void tappingARowPlaysIt() throws Exception {
		app.tapPlaysTheEpisode();
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		assertEquals(AudioScreenTester.TONE_INFOS, app.trackInfos());
	}

	@Test
	public void aStreamPageWithoutStatusLineShowsTheTrackAloneAndIsKeptAsLastBadPage() throws Exception {
		assertEquals(AudioScreenTester.TONE_BAD_PAGE, app.trackInfoFromABadStatusPage(2));
	}
}

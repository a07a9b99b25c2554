package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301277 ("Tone Set") from the home screen; its track info goes through its companions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301277Test {

	@Rule
	public AudioScreenTester<Audio301277> app = new AudioScreenTester<>(Audio301277.class, "Tone Set");

	@Test
	public void tappingARowPlaysIt() throws Exception {
		app.tapPlaysTheEpisode();
	}

	/** The screen is the click listener of its player buttons. */
	@Test
	public void playAndPauseButtons() throws Exception {
		app.click(R.id.play);
		assertEquals("Playing Tone || 0:00/2:05", app.controls());
		app.click(R.id.pause);
		assertEquals("Paused Tone > 0:00/2:05", app.controls());
	}

	/** The remote file's year tag is shown as its year. */
	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		assertEquals(AudioScreenTester.TONE_INFOS, app.trackInfos());
	}

	@Test
	public void aStreamPageWithoutStatusLineShowsTheTrackAloneAndIsKeptAsLastBadPage() throws Exception {
		assertEquals(AudioScreenTester.TONE_BAD_PAGE, app.trackInfoFromABadStatusPage(2));
	}
}

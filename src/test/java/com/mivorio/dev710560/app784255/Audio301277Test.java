package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301277 ("Tone Set") from the home screen; its track info goes through its companions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301277Test extends Issue10Screens<Audio301277> {

	public Audio301277Test() {
		super(Audio301277.class, "Tone Set");
	}

	@Test
	public void tappingARowPlaysIt() throws Exception {
		tapPlaysTheEpisode();
	}

	/** The screen is the click listener of its player buttons. */
	@Test
	public void playAndPauseButtons() throws Exception {
		open();
		click(R.id.play);
		assertEquals("Playing Tone || 0:00/2:05", controls());
		click(R.id.pause);
		assertEquals("Paused Tone > 0:00/2:05", controls());
	}

	/** The remote file's year tag is shown as its year. */
	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		trackInfoOfEachKind();
	}

	@Test
	public void aStreamPageWithoutStatusLineShowsTheTrackAloneAndIsKeptAsLastBadPage() throws Exception {
		streamInfoFromABadPage("<html>no status</html>");
		assertEquals("Tone radio\nThe tone played in a loop as a live stream\n", trackInfo());
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals("<html>no status</html>", state.getString("LastBad7Html"));
	}
}

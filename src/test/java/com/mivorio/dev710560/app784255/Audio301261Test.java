package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301261 ("Tone Mix") from the home screen; its track info goes through its companions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301261Test extends Issue10Screens<Audio301261> {

	public Audio301261Test() {
		super(Audio301261.class, "Tone Mix");
	}

	@Test
	public void tappingARowPlaysIt() throws Exception {
		tapPlaysTheEpisode();
	}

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

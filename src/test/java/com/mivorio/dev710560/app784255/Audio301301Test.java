package com.mivorio.dev710560.app784255;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301301 ("Trills") from the home screen; its track info goes through its companions $16..$19. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301301Test extends Issue10Screens<Audio301301> {

	public Audio301301Test() {
		super(Audio301301.class, "Trills");
	}

	@Test
	public void tappingARowPlaysIt() throws Exception {
		tapPlaysTheEpisode();
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
		trackInfoOfEachKind();
	}
}

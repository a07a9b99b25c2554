package com.mivorio.dev710560.app784255;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301300 ("Dings") from the home screen; its track info goes through its companions $16..$19. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301300Test extends Issue10Screens<Audio301300> {

	public Audio301300Test() {
		super(Audio301300.class, "Dings");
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

package com.mivorio.dev710560.app784255;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Audio301314 ("Tone Vault") from the home screen; its track info goes through its companions
 * Audio301314_TrackLoadListener, TrackInfoDialogListener, TrackDialogRunnable and TrackErrorToastRunnable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301314Test extends Issue10Screens<Audio301314> {

	public Audio301314Test() {
		super(Audio301314.class, "Tone Vault");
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

package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** Audio301252 ("Pings") opened from the home screen; see AudioScreenTester. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301252Test {

	@Rule
	public AudioScreenTester<Audio301252> app = new AudioScreenTester<>(Audio301252.class, "Pings");

	@Test
	public void tappingARowPlaysIt() throws Exception {
		app.tapPlaysTheEpisode();
	}

	@Test
	public void trackInfoOfAnAssetARemoteFileALiveStreamAndABadStatusPage() throws Exception {
		assertEquals(AudioScreenTester.TONE_INFOS, app.trackInfos());
		assertEquals(AudioScreenTester.TONE_BAD_PAGE, app.trackInfoFromABadStatusPage(2));
	}

	/** The tags listener ends the fetch: a recreated screen does not fetch the shown track again. */
	@Test
	public void shownTagsAreNotFetchedAgainAfterARestart() throws Exception {
		app.pick(1, "Track info");
		Bundle state = new Bundle();
		app.controller.saveInstanceState(state);
		assertFalse(state.containsKey("GettingTrackInfo"));
	}

	/** Another app's broadcast with a bad state must not reach the screen: its three receivers are not exported. */
	@Test
	public void itsReceiversHearOnlyThisApp() {
		String receivers = "";
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver.getClass().getEnclosingClass() == Audio301252.class) {
				receivers += wrapper.broadcastReceiver.getClass().getSimpleName() + (wrapper.flags == Context.RECEIVER_NOT_EXPORTED ? " " : " exported ");
			}
		}
		assertEquals("AudioServiceReceiver SetRingtoneReceiver PlaylistManagerReceiver ", receivers);
	}
}

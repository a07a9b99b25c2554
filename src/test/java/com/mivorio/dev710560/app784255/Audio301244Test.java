package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Audio301244 ("Pitches") from the home screen; the setup is Issue8Screen's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio301244Test extends Issue8Screen<Audio301244> {

	@Test
	public void opensFromTheHomeScreenAndPlaysATappedRow() throws Exception {
		open(Audio301244.class, "Pitches");
		assertEquals(">Tone|Tone (download)|Tone radio|Episode 1: A plain tone|", rows());
		row(3).performClick();
		run(20);
		assertEquals("Playing Episode 1: A plain tone || 0:00/2:05", controls());
		assertEquals("Tone|Tone (download)|Tone radio|>Episode 1: A plain tone|", rows());
	}

	@Test
	public void trackInfoThroughItsCompanions() throws Exception {
		open(Audio301244.class, "Pitches");
		assertEquals(TRACK_INFO, trackInfoOfTheFirstThreeRows());
		assertEquals("Tone radio\nThe tone played in a loop as a live stream\n<html>no status</html>",
				trackInfoOfAStreamWithABadPage("LastBad7Html"));
	}
}

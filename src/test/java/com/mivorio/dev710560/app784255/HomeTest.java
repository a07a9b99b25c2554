/*
 * Checks that the package's launch intent names Home000000 and that tapping its list entries by
 * title starts the expected screen or store link. The static open helper takes the ListView as the
 * first child of the content view, clicks each row whose item equals the title, and reads back the
 * next activity the shadow recorded.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** Taps the entry with the title and returns what it starts. */
	static Intent open(Home000000 home, String title) {
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			// Each item is compared to the title with String.equals, so only rows whose adapter
			// item is that exact string match; a title that matches nothing clicks nothing, and
			// open then returns null.
			if (title.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
		}
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void launcherOpensTheHomeScreenWhichOpensItsEntriesByTitle() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Home000000.class.getName(), launch.getComponent().getClassName());
		Home000000 home = Robolectric.buildActivity(Home000000.class, launch).setup().get();

		assertEquals(Website521525.class.getName(), open(home, "About").getComponent().getClassName());
		assertEquals("market://details?id=com.mivorio.dev710560.app784255", open(home, "Rate this app").getDataString());
	}
}

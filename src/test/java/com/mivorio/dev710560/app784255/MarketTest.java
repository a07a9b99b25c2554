/*
 * Runs Market243179.runIntent against Robolectric's package manager in three set-ups. By default
 * the market: link starts. With activity checking on and only a browser registered for the web
 * page, the http page starts instead. With nothing registered, a toast with the
 * unable_to_open_market_link string appears. The class also checks MarketLinks.extractAmazonId,
 * and that the manifest registers exactly one GlideModule and that it is GlideConfiguration.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void storeLinkOpensThePlayStoreApp() {
		new Market243179().runIntent(app);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.mivorio.dev710560.app784255", intent.getDataString());
	}

	@Test
	public void storeLinkFallsBackToTheWebPageWhenNoStoreAppIsThere() {
		// With checkActivities on, starting an intent that no registered activity resolves fails,
		// so the market: link cannot start and only the registered web page can.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev710560.app784255"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		new Market243179().runIntent(app);
		assertEquals(web.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void storeLinkShowsAToastWhenNothingOpensIt() {
		shadowOf(app).checkActivities(true);
		new Market243179().runIntent(app);
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void amazonIdComesFromThePackageOfTheLink() {
		assertEquals("android?p=com.example", MarketLinks.extractAmazonId("details?id=com.example"));
		// A link with no id= part yields an empty string, not null.
		assertEquals("", MarketLinks.extractAmazonId("developer?name=Someone"));
	}

	@Test
	public void glideConfigurationIsRegisteredInTheManifest() {
		List<GlideModule> modules = new ManifestParser(app).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
	}
}

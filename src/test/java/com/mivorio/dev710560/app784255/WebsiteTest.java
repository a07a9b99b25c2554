/*
 * Robolectric tests for the Website521525 screen, each run against an activity that has been set
 * up through its lifecycle. They check that the bundled page is loaded and exists among the
 * assets. They check that the WebView's client hands dial, mail and store links to other apps
 * while keeping web links in the view. They also cover the dialer-missing toast, the refresh
 * item's spinner and Up navigation.
 */
package com.mivorio.dev710560.app784255;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ProgressBar;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own freshly created activity.
	 */
	private final Website521525 activity = Robolectric.setupActivity(Website521525.class);

	private WebViewClient client() {
		return shadowOf(activity.webView).getWebViewClient();
	}

	@Test
	public void showsItsBundledPage() throws Exception {
		String page = activity.getString(R.string.Website521525_webview_content);
		assertEquals(page, shadowOf(activity.webView).getLastLoadedUrl());
		// Strips the asset URL prefix to get the asset path; open throws if the page is not
		// bundled, failing the test.
		activity.getAssets().open(page.substring("file:///android_asset/".length())).close();
	}

	@Test
	public void routesSpecialLinksToOtherAppsAndKeepsWebLinks() {
		assertTrue(client().shouldOverrideUrlLoading(activity.webView, "tel:555-0100"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The expected number has lost its dash, so the client rewrites the number before dialing.
		assertEquals("tel:5550100", dial.getDataString());

		assertTrue(client().shouldOverrideUrlLoading(activity.webView, "mailto:someone@example.com"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:someone@example.com", mail.getDataString());

		assertTrue(client().shouldOverrideUrlLoading(activity.webView, "market://details?id=com.example"));
		assertEquals("market://details?id=com.example", shadowOf(activity).getNextStartedActivity().getDataString());

		assertFalse(client().shouldOverrideUrlLoading(activity.webView, "http://127.0.0.1/page.html"));
		// getNextStartedActivity consumes each intent it returns, so null here means the web link
		// started nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aDialLinkWithoutAPhoneAppShowsAToast() {
		// With this set, starting an activity that no installed app resolves fails, standing in
		// for a device without a phone app.
		shadowOf(activity.getApplication()).checkActivities(true);
		client().shouldOverrideUrlLoading(activity.webView, "tel:555-0100");
		assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshSpinsWhileAPageLoads() {
		client().onPageStarted(activity.webView, "http://127.0.0.1/", null);
		assertTrue(activity.refreshItem.getActionView() instanceof ProgressBar);
		client().onPageFinished(activity.webView, "http://127.0.0.1/");
		assertNull(activity.refreshItem.getActionView());
	}

	@Test
	public void upReturnsToTheHomeScreen() {
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(Home000000.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP reuses an existing Home screen instead of stacking a new one.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}
}

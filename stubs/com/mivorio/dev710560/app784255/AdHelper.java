package com.mivorio.dev710560.app784255;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it shows no ad, and each call
 * returns at once so that the screens go on as they do when no ad is there.
 */
public final class AdHelper {

	/** The container stays empty. */
	public static void showAd(Activity activity, LinearLayout container, AdOptions.Style style) {
	}

	/** The network would load fresh ads here; the stand-in has none. */
	public static void refresh() {
	}
}

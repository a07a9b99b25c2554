package com.mivorio.dev710560.app784255;

/**
 * Stand-in for the ad network's helper, which is not part of this build: it shows no ad, and
 * each call returns at once so that the callers go on as if the ad had been handled.
 */
public final class AdHelper {

	/** The network would load fresh ads here; the stand-in has none. */
	public static void refresh() {
	}
}

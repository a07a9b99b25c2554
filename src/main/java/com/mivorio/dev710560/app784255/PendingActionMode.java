package com.mivorio.dev710560.app784255;

/**
 * When an interstitial ad helper runs the action it was shown with: before the ad shows, right
 * after it shows, when it is hidden, or when it is hidden or destroyed.
 */
public enum PendingActionMode {
	BEFORE_SHOW, AFTER_SHOW, ON_HIDDEN, ON_HIDDEN_OR_DESTROYED
}

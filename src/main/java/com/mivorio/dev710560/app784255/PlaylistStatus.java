package com.mivorio.dev710560.app784255;

/**
 * The step a PlaylistManager is at, or how its last load, expand or save ended. The managers keep
 * it in their preferences under the constant's name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}

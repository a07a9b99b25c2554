/*
 * Reads the player type stored as a PlayerType constant name under PLAYER_TYPE, falling back to
 * STREAM when nothing is stored.
 */
package com.mivorio.dev710560.app784255;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings, read from the app's default preferences.
 */
public final class PodcastPreferences {

	static final String PLAYER_TYPE = "player_type";

	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		// A stored name that matches no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}

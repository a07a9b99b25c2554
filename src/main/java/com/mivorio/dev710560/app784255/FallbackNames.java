package com.mivorio.dev710560.app784255;

import android.content.Context;

/**
 * The name shown where a text has none of its own (a shared track without a title): the string
 * the screen names, or the app's name.
 */
public final class FallbackNames {

	/** The string resource of the app's name. */
	public static int resolve(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The string nameRes, or the app's name when nameRes is -1 (none). */
	public static String getName(Context context, int nameRes) {
		return context.getString(nameRes == -1 ? resolve(context) : nameRes);
	}
}

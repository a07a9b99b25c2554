package com.mivorio.dev710560.app784255;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Colours of the screen's theme: an attribute's colour or resource, the app bar theme's colour, and
 * the text colours that stand out on it.
 */
public final class ThemeUtils {

	/** The colour the context's theme gives the attribute, or 0. */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** The resource (a style, a drawable) the context's theme gives the attribute, or 0. */
	public static int resolveResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

	/** The bar colour (colorPrimary) of the context's theme with the theme themeRes laid over it. */
	public static int getThemeColor(Context context, int themeRes) {
		return resolveColor(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
	}

	/** Black or white, whichever stands out on the background colour. */
	public static int getTextColor(int backgroundColor) {
		return ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/** The text colour half blended into the background colour, for what is not selected. */
	public static int getSecondaryTextColor(int backgroundColor, int textColor) {
		return ColorUtils.blendARGB(backgroundColor, textColor, 0.5f);
	}
}

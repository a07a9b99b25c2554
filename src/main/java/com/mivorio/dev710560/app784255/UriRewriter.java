package com.mivorio.dev710560.app784255;

import android.net.Uri;

/**
 * Where the app rewrote a link with one of its hidden strings (the int is that string's key). No
 * string is hidden here, so a link passes through as it is.
 */
public final class UriRewriter {

	public static Uri rewrite(Uri uri, int key) {
		return uri;
	}

	public static Uri rewrite(Uri uri) {
		return uri;
	}
}

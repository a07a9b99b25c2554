package com.mivorio.dev710560.app784255;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * What the web page screen needs to know of a link: a store page, one of the app's own pages, a
 * number to dial, and how to show it in a message.
 */
public final class UriHelper {

	private static final String ASSET_PREFIX = "file:///android_asset/";

	/** A store link: market:... or a Google Play app page. */
	public static boolean isMarketUri(Uri uri) {
		String host = uri.getHost();
		return "market".equals(uri.getScheme()) || ("play.google.com".equals(host)
				&& uri.getPath() != null && uri.getPath().startsWith("/store/apps/"));
	}

	/** One of the app's own pages, bundled as an asset. */
	public static boolean isInternal(Uri uri) {
		return uri.toString().startsWith(ASSET_PREFIX);
	}

	/** The tel: link with only the number's dialable characters ("tel://555-0100" gives "tel:5550100"). */
	public static Uri toDialUri(Uri uri) {
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
	}

	/** The link as a reader sees it, with its escapes decoded. */
	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** An app page by its name, without the asset folder it is bundled in. */
	public static String describe(String link) {
		return link.startsWith(ASSET_PREFIX) ? link.substring(ASSET_PREFIX.length()) : link;
	}
}

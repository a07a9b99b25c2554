package com.mivorio.dev710560.app784255;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Opens store and web links. Which store the app was built for is the "store" setting of
 * market.properties (google, amazon or alternate); Google Play unless set.
 */
public final class MarketLinks {

	private static final Properties settings = new Properties();

	static {
		try (InputStream in = MarketLinks.class.getResourceAsStream("/market.properties")) {
			if (in != null) settings.load(in);
		} catch (IOException e) {
			// no settings: Google Play
		}
	}

	private static String store() {
		return settings.getProperty("store", "google");
	}

	public static boolean isAmazonStore() {
		return "amazon".equals(store());
	}

	public static boolean isAlternateStore() {
		return "alternate".equals(store());
	}

	/** The Amazon app id for a "details?id=PACKAGE" link, or "" when the link names no package. */
	public static String extractAmazonId(String marketLink) {
		String id = Uri.parse("market://" + marketLink).getQueryParameter("id");
		return id == null || id.length() == 0 ? "" : "android?p=" + id;
	}

	/** The alternate store's link for a market link: its "alternate_link" prefix, or null when unset. */
	public static String resolveLink(Context context, String marketLink) {
		String prefix = settings.getProperty("alternate_link");
		return prefix == null ? null : prefix + marketLink;
	}

	/** Opens the app link, the web link when no app takes it, or shows a toast when neither opens. */
	public static void openLink(Context context, String appLink, String webLink) {
		try {
			openUrl(context, appLink);
		} catch (ActivityNotFoundException e) {
			try {
				openUrl(context, webLink);
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Opens a store page link (market://details?... or a store web page) the way the app's store link does. */
	public static boolean openMarketLink(Context context, Uri uri) {
		String link = uri.toString();
		int start = link.indexOf("details?");
		if (start < 0) return false;
		link = link.substring(start);
		openLink(context, "market://" + link, "http://play.google.com/store/apps/" + link);
		return true;
	}

	/** An intent that sends a message to the uri's address (sms, smsto), or views the uri. */
	public static Intent createIntent(Uri uri, String source) {
		if ("sms".equals(source) || "smsto".equals(source)) return new Intent(Intent.ACTION_SENDTO, uri);
		return new Intent(Intent.ACTION_VIEW, uri);
	}
}

/*
 * Opens this app's store link from a string resource, picking one of three store branches through
 * MarketLinks and passing an app URI with a web fallback.
 */
package com.mivorio.dev710560.app784255;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market243179 {

	public void runIntent(Context context) {
		Context applicationContext = context.getApplicationContext();
		Resources resources = applicationContext.getResources();
		String marketLink = resources.getString(R.string.Market243179_sublink);
		if (MarketLinks.isAmazonStore()) {
			String asin = MarketLinks.extractAmazonId(marketLink);
			// An empty id means no usable link, so a toast is shown.
			if (asin.length() > 0) {
				MarketLinks.openLink(context,"amzn://apps/" + asin,"http://www.amazon.com/gp/mas/dl/" + asin);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinks.isAlternateStore()) {
			marketLink = MarketLinks.resolveLink(context, marketLink);
			if (marketLink != null && !marketLink.equals("")) MarketLinks.openLink(context, marketLink, marketLink);
		} else {
			String webLink;
			if (marketLink.startsWith("details?") || marketLink.startsWith("developer?")) {
				webLink = "http://play.google.com/store/apps/" + marketLink;
			} else if (marketLink.startsWith("dev?")) {
				webLink = "https://play.google.com/store/apps/" + marketLink;
			} else {
				webLink = "http://play.google.com/store/" + marketLink;
			}
			MarketLinks.openLink(context, "market://" + marketLink, webLink);
		}
	}
}

/*
 * Shows one toolbar screen around a WebView that loads a web or bundled asset page and sends
 * special links (dial, SMS, mail, map, store, video) to other apps. onCreate sets up the view,
 * attaches a link-routing WebViewClient and a permission-aware WebChromeClient, then chooses the
 * first page from an intent extra, from saved state, or from a string resource. The link client
 * remembers the last URL it let through so that an about:blank navigation can replay it. It also
 * sets a shared loading flag that the options menu reads to show a spinner on the refresh item.
 * Location prompts keep their callback and origin in fields until the runtime permission result
 * arrives, and onResume and onPause resume and pause the WebView and cookie syncing as a pair.
 */
package com.mivorio.dev710560.app784255;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website521525 extends MivorioActivity {

    /**
     * -1 means not yet resolved; onCreate fills it only while it still holds that value, so a
     * value set earlier is kept.
     */
    int parentStatus = -1;

    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * in the middle of a load still shows the spinner.
     */
    private boolean loading = false;

    private int lastRequestCode = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * When true, handleUrl sends every link that is not internal to an outside app instead of the
     * WebView, and the sms/smsto branch is skipped in favour of that path.
     */
    private boolean openExternalLinks = false;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Controls both the WebView geolocation setting in onCreate and the prompt handler; while
     * false, every location request from a page is denied at once.
     */
    private boolean geolocationEnabled = false;

    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * A pending location prompt, filled when a permission request or rationale dialog is started
     * and answered and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String methodName) {
        // webView is null until onCreate assigns it, so calls made before then do nothing.
        if (webView != null) {
            try {
				// The method is looked up by name at run time, so a missing or unreachable method
				// only leads to a caught exception, which is ignored.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
        }
    }
	@Override
	protected void onResume() {
		super.onResume();
        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Stops the cookie sync started in onResume, so syncing runs only while the screen is in
        // the foreground.
        CookieSyncManager.getInstance().stopSync();
    }

    WebView webView;

    /**
     * Null until onCreateOptionsMenu runs, which is why startRefreshing and onPageFinished check
     * it before use.
     */
    MenuItem refreshItem;
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * Replaces the refresh icon with a progress layout; onPageFinished puts the icon back by
     * setting the action view to null.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    private final class UrlWebViewClient extends WebViewClient {
		/**
		 * Last URL that was loaded or handed to another app, starting empty; the about:blank
		 * branch of handleUrl reloads or re-dispatches it.
		 */
		String lastUrl = "";
		
        /**
         * Returns true only if startActivity succeeded. Any exception shows the given toast unless
         * the id is 0. lastUrl is recorded before the attempt, so a failed launch is still
         * remembered.
         */
        private boolean launchIntent(String action, Uri uri, int unavailableMsgId) {
            boolean result = false;
			lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (unavailableMsgId != 0)
                    Toast.makeText(getApplicationContext(), unavailableMsgId, Toast.LENGTH_SHORT).show();
            } 
            return result;
        }

        /**
         * Like launchIntent, but MarketLinks builds the intent from the URI and its scheme, and
         * any failure shows the same "no app" toast.
         */
        private boolean launchIntentForUri(Uri uri, String source) {
            boolean result = false;
			lastUrl = uri.toString();
            try {
                Intent intent = MarketLinks.createIntent(uri, source);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            } 
            return result;
        }

        /**
         * Returns true when the app dealt with the URL itself and the WebView must not load it,
         * false to let the WebView load it. The branches are tested in order and the first match
         * wins.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean overridden = true;
            String scheme = uri.getScheme();
   			String urlString = uri.toString();
            // Store URIs are checked before the scheme tests, so they go through MarketLinks
            // rather than the plain "market" branch below.
            if (UriHelper.isMarketUri(uri)) {
			   	if (!MarketLinks.openMarketLink(Website521525.this, uri))
			    	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
	            // ACTION_DIAL fills in the dialer without placing the call.
	            launchIntent(Intent.ACTION_DIAL, UriRewriter.rewrite(UriHelper.toDialUri(uri), 5432), R.string.dialer_not_available);
            } else if (!openExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(UriRewriter.rewrite(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (openExternalLinks) {
                String newUrlString = null;
                Uri newUri = null;
                try {
                    // Internal URLs stay in the WebView (return false) even when external links
                    // are on.
                    if (UriHelper.isInternal(uri)) {
                        overridden = false;
                        lastUrl = urlString;         
                    } else {
                        newUri = UriRewriter.rewrite(uri);
                        newUrlString = newUri.toString();
    				    try {
                            MarketLinks.openUrl(view.getContext(), newUrlString);
                        } catch (final android.content.ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = newUrlString;         
                    }
                } catch (Exception e) {
                    if (UriHelper.isInternal(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.describe(UriHelper.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;         
                    }
                    else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrlString;         
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;         
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                overridden = false;         
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // about:blank is blocked (returns true) and the last recorded URL is shown again
                // in its place.
                Uri u = Uri.parse(lastUrl);
                String scheme1 = u != null ? u.getScheme() : null;
                boolean special = "mivorio".equals(scheme1) || "tel".equals(scheme1) || "mailto".equals(scheme1) || "geo".equals(scheme1) || 
                    "market".equals(scheme1) || "vnd.youtube".equals(scheme1)
                    || "sms".equals(scheme1) || "smsto".equals(scheme1); 
                // Special schemes are sent back through handleUrl so they reach their app again;
                // its return value is ignored because this branch has already blocked the load.
                if (special)
                    handleUrl(view, u);
                else
                    view.loadUrl(lastUrl);
            } else {
                // Any other URL, such as plain http(s) with external links off, loads in the
                // WebView and becomes the new lastUrl.
                overridden = false;
                lastUrl = urlString;         
            }
            return overridden;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Starts true so a null or empty URL is blocked; lastUrl still takes that value.
            boolean result = true;
            if ((url == null) || url.equals("")) {
				lastUrl = url;
			}
            else {
				Uri uri = Uri.parse(url);
				result = handleUrl(view, uri);
         	}
            return result;
        }

        @TargetApi(24)
        @Override
     	public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24+ path receives a Uri directly and skips the empty-URL check.
            return handleUrl(view, request.getUrl());
        }
            
        /**
         * Load errors are ignored, with no toast or other message.
         */
        @Override   
		public final void onReceivedError (WebView view, int errorCode, 
                                             String description, 
                                             String failingUrl) {
		}

		@Override   
		public final void onPageStarted (WebView view, String url, Bitmap favicon) {
            // The flag lets a menu created later still show progress.
            loading = true;
            startRefreshing();
		}
        
        @Override   
		public final void onLoadResource (WebView view, String url) {
		    // Ignore
		}
        
		@Override   
		public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null)
                MenuItemCompat.setActionView(refreshItem, null);
            // Writes the cookies gathered during this page to storage once it finishes.
            CookieSyncManager.getInstance().sync();
		}
        
        @Override
        public final WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }
    
    /**
     * Raises storage quotas and answers page location requests against runtime permissions.
     */
    private final class PermissionChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to double the page's estimate, whatever the current quota is; an
            // estimate of 5 MB gives 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {

            if (geolocationEnabled) {
                int permissionCheckFine;
                int permissionCheckCoarse;

                permissionCheckFine = ContextCompat.checkSelfPermission(Website521525.this, Manifest.permission.ACCESS_FINE_LOCATION);
                permissionCheckCoarse = ContextCompat.checkSelfPermission(Website521525.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // 0 is PERMISSION_GRANTED, and both permissions must be granted. The origin is
                // then allowed without the WebView keeping the decision (third argument false).
                if (permissionCheckFine == 0 && permissionCheckCoarse == 0) {
                    callback.invoke(origin, true, false);
                } else {
                    // Kept before any dialog or request so the later click, cancel or
                    // permission-result handler can answer this prompt.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // True when the user has refused before, so the reason is shown first and the
                    // request is made only after OK.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website521525.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website521525.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Provide an additional rationale to the user. This would happen if the user denied the
                        // ACCESS_LOCATION permission before and we have to request again.

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 matches the case handled in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Website521525.this,
                                                                          locationPermissions,
                                                                          1);
                                        break;
                                    // Choosing cancel denies the page at once, without asking the
                                    // system.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    }
                                }
                        };
                        // Dismissing the dialog with back or an outside tap also counts as a
                        // denial.
                        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    geoCallback.invoke(geoOrigin, false, false);
                                }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website521525.this);
                        builder
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, onClick)
							.setNegativeButton(android.R.string.cancel, onClick)
							.setOnCancelListener(onCancel)
							.create().show();
                    } else {
                        // Request the permission. The result will be received in onRequestPermissionsResult().
                        ActivityCompat.requestPermissions(Website521525.this,
                                                          locationPermissions,
                                                          1);
                    }
                }
            } else {
                // Geolocation is turned off for this screen, so the request is refused and not
                // retained.
                callback.invoke(origin, false, false);                   
            }
    	}
    }

    /**
     * Both location permissions are requested together, and the result is allowed only if all
     * entries are granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:
                // Nothing is pending, for example when no prompt started this request, so there is
                // nothing to answer.
                if (geoCallback == null || geoOrigin == null) {
                    break;
                }

                // If request is cancelled, the result arrays are empty.

                boolean allow = grantResults.length > 0;
                // One non-granted entry denies; results [0, -1] give false, and an empty array
                // also stays false.
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
                // The callback is answered and then cleared, so the same prompt cannot be answered
                // twice.
                geoCallback.invoke(geoOrigin, allow, false);
                geoCallback = null;
                geoOrigin = null;
                return;
        }
        // Only codes other than 1 reach the superclass, because case 1 returns above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (parentStatus == -1) {
            parentStatus = FallbackNames.resolve(this);
        }

        setToolbarTitle(R.string.Website521525_activity_title);
        
        // onResume, onPause and onPageFinished call CookieSyncManager.getInstance(), which needs
        // this instance; onCreate runs before all of them.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path comes from the package name; a package p gives /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From API 21 on, mixed HTTP/HTTPS content uses compatibility mode and third-party cookies
        // are accepted for this view.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons are hidden while pinch zoom stays controlled by zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are first offered to any app that can view the URL with its MIME type.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
                Intent open = new Intent(Intent.ACTION_VIEW);
                open.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(open);
                } catch (ActivityNotFoundException e) {
                    // If no app accepts that type, the raw URL is passed to MarketLinks.openUrl.
                    MarketLinks.openUrl(webView.getContext(), url);
                }
            }
        });       

        // Page choice order: the navigation extra first, then saved WebView state, then the
        // default URL resource.
        String configurablePage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            configurablePage = intent.getStringExtra("com.mivorio.dev710560.app784255.NAVIGATION_PAGE");
        }
        if ((configurablePage != null) && !configurablePage.equals("")) {
            String url = "file:///android_asset/Website521525" + configurablePage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            // Restores history and the current page saved by onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        }
         else {
            webView.loadUrl(getString(R.string.Website521525_webview_content));           
        }

       LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
       AdOptions.Style mediaView = AdOptions.Style.DEFAULT;
       AdHelper.showAd(this, contentAdContainer, mediaView);        
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the WebView history in the same bundle that onCreate passes to restoreState.
        super.onSaveInstanceState(savedInstanceState);
        // Save the state of the WebView
        webView.saveState(savedInstanceState);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first goes back in page history; only when there is none does the activity handle
		// the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
    	return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();    
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captured so the load callbacks can swap its icon, and updated at once if a load is
        // already running.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            startRefreshing();

        return super.onCreateOptionsMenu(menu); 
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.refresh:
            // Refresh reloads the current page, which sets off onPageStarted and its spinner
            // again.
            if (webView != null)
                webView.reload();
            break;
        default:
            // Items other than refresh go to the superclass, whose return value is passed on.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website521525_activity_title);   
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type label sent alongside the toolbar title for analytics.
        return "Website";   
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

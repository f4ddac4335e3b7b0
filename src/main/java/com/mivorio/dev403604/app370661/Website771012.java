/*
 * Hosts one WebView screen. onCreate configures the view, its settings, cookies and a download
 * handler. It then loads one of three things: a bundled asset page named by the launching intent,
 * a saved state, or a URL from string resources. Navigation passes through PageClient, which sends
 * dial, sms, mail, map, store and video links to other apps, can open other links outside the
 * WebView, and tracks lastUrl and reloadUrl for retry and refresh. ChromeClient and
 * onRequestPermissionsResult share the pending geolocation callback and origin, so a page's
 * location prompt is answered once the runtime permission request completes.
 */
package com.mivorio.dev403604.app370661;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivorio.dev403604.app370661.ads.AdIds;

public class Website771012 extends MivorioActivity {

	/**
	 * Static, so every instance of this activity uses the same checker.
	 */
	private static LicenseChecker licenseChecker = new LicenseChecker();

	@Override
  	protected final String getActivityTitle() {
		return getString(R.string.Website771012_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Website";
	}

	@Override
	protected final boolean checkLicense() {
		return licenseChecker.check(this, "none");
	}

	@Override
	protected final boolean isRefreshable() {
		return false;
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

    /**
     * -1 marks "not yet chosen"; onCreate fills it from ThemeUtils only while it still holds -1.
     */
    int adStyle = -1;

    @Override
    public final void finalizeAdSetup() {
        // The superclass setup runs first; the content ad is then loaded into contentAdLayout, the
        // same call onCreate makes.
        super.finalizeAdSetup();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdIds.Placement.CONTENT, false);
    }

    // calls a WebView method by name through reflection

    private void callWebViewMethod(String methodName) {
        // Looks up a public no-argument method and invokes it on the current WebView. A null view,
        // a missing method or a failed call all end silently, so callers can use it as a no-op.
        if (webView != null)
            try {
                java.lang.reflect.Method method = android.webkit.WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (java.lang.NoSuchMethodException ex) {
            } catch (java.lang.reflect.InvocationTargetException ex) {
            } catch (java.lang.IllegalAccessException ex) {
            }
    }

	/**
	 * resumed gates the offline dialog; loading lets onCreateOptionsMenu show the refresh
	 * indicator for a load that began before the menu existed.
	 */
	private boolean resumed = false, loading = false;
    private int unusedIndex = -1;
	/**
	 * As initialised, the external-link branch of handleUrl is not taken, and sms links are
	 * launched directly.
	 */
	private boolean openLinksExternally = false;
	/**
	 * Feeds the five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

    final class ChromeClient extends WebChromeClient {

        private ChromeClient() {
        }

        /**
         * The current quota and the total used are ignored; for example an estimatedSize of
         * 1,048,576 bytes is granted 2,097,152.
         */
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
                                  final long currentQuota,
                                  final long estimatedSize, final long totalUsedQuota,
                                  final WebStorage.QuotaUpdater quotaUpdater) {
            // increase the quota to twice the estimated size
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocationEnabled false, as initialised, every page request is refused at once
            // without asking the user.
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to answer yes immediately;
                // if either is missing, the request is deferred.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website771012.this,
                                android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) ||
                                (android.support.v4.content.ContextCompat.checkSelfPermission(Website771012.this,
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    // Stored so the dialog listeners or onRequestPermissionsResult can answer
                    // later; a new prompt replaces any pair still pending.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the system advises a rationale, a dialog explains it first: OK starts
                    // the request with code 1, while Cancel or dismissing denies without retaining
                    // the decision.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website771012.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website771012.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        android.content.DialogInterface.OnClickListener geoClickListener =
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(android.content.DialogInterface dlg, int buttonID) {
                                        switch (buttonID) {
                                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Website771012.this, locationPermissions, 1);
                                                break;
                                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        }
                                    }
                                };
                        android.content.DialogInterface.OnCancelListener geoCancelListener =
                                new android.content.DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(android.content.DialogInterface dialog) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                };
                        new android.support.v7.app.AlertDialog.Builder(Website771012.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, geoClickListener)
                                .setNegativeButton(android.R.string.cancel, geoClickListener)
                                .setOnCancelListener(geoCancelListener)
                                .create()
                                .show();
                    } else
                        ActivityCompat.requestPermissions(Website771012.this, locationPermissions, 1);
                }
                else
                    callback.invoke(origin, true, false);
            }
            else
                callback.invoke(origin, false, false);
        }

    }

    /**
     * Last non-blank URL that started loading; the offline dialog matches errors against it, Retry
     * reloads it, and the refresh menu item prefers it.
     */
    private String reloadUrl;

	final class PageClient extends WebViewClient {

        private PageClient() {
        }

		/**
		 * Pre-API-23 error callback; it shares the same handling as the request-based overload.
		 */
		@Override
        public void onReceivedError(final WebView webView, int errorCode, String description, String failingUrl) {
            showOfflineDialog(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            // Uses the failing request's URL so it can be compared with reloadUrl.
            showOfflineDialog(webView, webResourceRequest.getUrl().toString());
        }

        @Override
		public void onLoadResource(WebView view, String url) {
		}

        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            // Destroys and clears the activity's own WebView field, so onKeyDown, refresh,
            // onSaveInstanceState, onDestroy and the reflective calls skip it afterwards.
            // Returning true reports the crash as handled, so the app keeps running.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true; // The app continues executing.
        }

        private void showOfflineDialog(final WebView webView, String failingUrl) {
            // Only a failure of the page being loaded reacts; errors for sub-resources with other
            // URLs are ignored. Loading about:blank does not change reloadUrl (onPageStarted skips
            // it), so Retry still targets the failed page.
            if ((reloadUrl != null) && reloadUrl.equals(failingUrl)) {

                webView.loadUrl("about:blank");
                // The dialog is shown only while the activity is resumed and not finishing;
                // otherwise the blank page stays without a prompt.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website771012.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (reloadUrl != null)
                                webView.loadUrl(reloadUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
		@TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24+ entry; it shares handleUrl with the string overload.
            return handleUrl(view, request.getUrl());
        }

        @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is never parsed: it is recorded as lastUrl and consumed, so the
			// WebView loads nothing.
			if ((url != null) && !url.equals("")) {
				Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
			}
            lastUrl = url;
			return true;
		}

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load. The
         * order matters: app links first, then fixed schemes, then external mode, then the asset
         * and about:blank cases, and finally ordinary URLs. Each branch records lastUrl so an
         * about:blank load can re-dispatch the last target.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // A failed app-link launch only shows a toast; the link is still consumed.
            if (UriChecks.isAppLink(uri)) {
                if (!StoreLauncher.openAppLink(Website771012.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // tel links become a dial URI and open the dialer with ACTION_DIAL, so no call is
                // placed directly.
                launchActivityForUri(android.content.Intent.ACTION_DIAL, UriRewriter.rewrite(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(UriRewriter.rewrite(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchActivityForUri(android.content.Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActivityForUri(android.content.Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActivityForUri(android.content.Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActivityForUri(android.content.Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openLinksExternally) {
                android.net.Uri rewritten = null;
                String rewrittenUrl = null;
                boolean rewriteFailed = false;
                try {
                    if (UriChecks.opensInWebView(uri)) {
                        lastUrl = url;
                        return false;   // force web URIs to be loaded in the WebView
                    }
                    rewritten = UriRewriter.toExternalUri(uri);
                    rewrittenUrl = rewritten.toString();
                } catch (Exception ex) {
                    rewriteFailed = true;
                }
                if (!rewriteFailed) {
                    // A missing handler only shows a toast but still counts as opened. Any other
                    // exception from openUrl falls through to the failure messages.
                    try {
                        try {
                            StoreLauncher.openUrl(view.getContext(), rewrittenUrl);
                        } catch (android.content.ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = rewrittenUrl;
                        return true;
                    } catch (Exception ex) {
                    }
                }
                // opening the link failed: report it
                if (UriChecks.opensInWebView(uri)) {
                    // Shown for WebView-type URIs, which can only get here when the opensInWebView
                    // check threw.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
                // A non-null rewritten URI means conversion worked but launching it threw, so the
                // message names the rewritten address.
                if (rewritten != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(rewritten)), Toast.LENGTH_SHORT).show();
                    lastUrl = rewrittenUrl;
                    return true;
                }
                // Conversion itself threw, so the original URI is reported.
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url))
                return false;
            // go to the last url before the "about:blank" page, if we were trying
            // to go to a 'special' link
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Schemes in handleManually are dispatched through handleUrl again; for example, a
                // mailto target recorded by launchActivityForUri relaunches the mail app. Any
                // other lastUrl is reloaded in the WebView.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String scheme2 = lastUri.getScheme();
                    boolean handleManually = "mivorio".equals(scheme2) ||
                            "tel".equals(scheme2) ||
                            "mailto".equals(scheme2) ||
                            "geo".equals(scheme2) ||
                            "market".equals(scheme2) ||
                            "vnd.youtube".equals(scheme2) ||
                            "sms".equals(scheme2) ||
                            "smsto".equals(scheme2);
                    if (handleManually)
                        handleUrl(view, lastUri);
                    else
                        view.loadUrl(lastUrl);
                } else
                    view.loadUrl(lastUrl);
                // about:blank requests handled here are always consumed.
                return true;
            }
            // Ordinary URL: recorded and left to the WebView.
            lastUrl = url;
            return false;
        }

        /**
         * Starts empty and is overwritten by each handled navigation; the about:blank branch reads
         * it.
         */
        String lastUrl = "";

        /**
         * Records the target before launching. Any exception, not only a missing activity, shows
         * errorMessageID unless it is 0 and yields false; the callers here ignore the result.
         */
        private boolean launchActivityForUri(String intent, Uri uri, int errorMessageID) {
            lastUrl = uri.toString();
            try {
                android.content.Intent launchIntent = new android.content.Intent(intent, uri);
                startActivity(launchIntent);
                return true;
            } catch (Exception ex) {
                if (errorMessageID != 0)
                    Toast.makeText(getApplicationContext(), errorMessageID, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Like launchActivityForUri, but StoreLauncher builds the intent from the URI and scheme,
         * and failures always show the generic message.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                android.content.Intent launchIntent = StoreLauncher.buildIntent(uri, scheme);
                startActivity(launchIntent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Collapses the refresh indicator and flushes cookies. After the blank placeholder
            // loads, clearHistory wipes the back stack so Back cannot step through it.
            loading = false;
            if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank"))
                view.clearHistory();
		}

        @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so reloadUrl keeps pointing at the real page for Retry and
            // refresh.
            if (!url.equals("about:blank"))
                reloadUrl = url;
            loading = true;
            // The expanded action view serves as the loading indicator until onPageFinished
            // collapses it.
            startRefreshIcon();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Non-null only while a location permission request is outstanding; ChromeClient sets the pair
     * and onRequestPermissionsResult clears it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Requested with request code 1, the code checked in onRequestPermissionsResult.
     */
    private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or results with no pending page callback, go to the superclass.
        if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean permissionsGranted;
        permissionsGranted = true;
        switch (requestCode) {
            case 1:
                // Granted only if the array is non-empty and every entry is granted. An empty
                // result counts as denied, and {GRANTED, DENIED} gives false.
                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++)
                        if (grantResults[i] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                            permissionsGranted = false;
                            break;
                        }
                }
                else
                    permissionsGranted = false;
                // Answers the page without retaining the decision, then clears the pair so a later
                // result is not delivered twice.
                pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
        }
    }

    /**
     * Null until onCreateOptionsMenu runs, which is why startRefreshIcon and onPageFinished check
     * it.
     */
    MenuItem refreshItem;

	protected final void startRefreshIcon()
	{
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    WebView webView;

    private boolean geolocationEnabled = false;

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (adStyle == -1)
            adStyle = ThemeUtils.getThemeId(this);

        setActivityTitle(R.string.Website771012_activity_title);

        // Created before the WebView is used, because onPageFinished, onPause and onResume call
        // getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // The WebView's geolocation setting is switched on only when the flag is set.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps web databases under the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later: mixed content loads in compatibility mode, and third-party
            // cookies are accepted for this view.
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		if (Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are handed to an app registered for the URL and MIME type; if none
                // exists, StoreLauncher.openUrl opens the URL instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    StoreLauncher.openUrl(webView.getContext(), url);
                }
            }
        });
		// get page name from intent and combine with Website771012
		String pageName = "";
		Intent myIntent = getIntent();
		if (myIntent != null) {
			pageName = myIntent.getStringExtra("com.mivorio.dev403604.app370661.NAVIGATION_PAGE");
		}
		if ((pageName != null) && (!pageName.equals("")) && isAssetPageUrl("file:///android_asset/Website771012" + pageName)) {
			pageName = "file:///android_asset/Website771012" + pageName;
			webView.loadUrl(pageName);
        }
		else {
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Website771012_webview_content));
        }
        // The content ad is requested here as well as in finalizeAdSetup.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdIds.Placement.CONTENT, false);
	}

    /**
     * Accepts only paths under /android_asset/ with no "." or ".." segment, after backslashes are
     * read as slashes. For example, /android_asset/Website771012/../x is rejected.
     */
    private static boolean isAssetPageUrl(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null || !path.startsWith("/android_asset/"))
            return false;
        for (String segment : path.replace('\\', '/').split("/"))
            if (segment.equals("..") || segment.equals("."))
                return false;
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing, and clears resumed so no offline dialog
        // appears while in the background.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history into the bundle that onCreate restores when no asset page
        // was requested.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
        // A load may have started before the menu existed, so the indicator is expanded here to
        // match.
        if (loading)
            startRefreshIcon();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed before the superclass teardown and the field is nulled, so any
		// later callback skips it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history; the activity handles it only when there is none.
		if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)
				&& (webView != null) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case R.id.refresh:
                if (webView != null) {
                    // Prefers reloadUrl, so refreshing while the blank error page is shown reloads
                    // the failed page rather than the blank one.
                    if (reloadUrl != null)
                        webView.loadUrl(reloadUrl);
                    else
                        webView.reload();
                }
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}

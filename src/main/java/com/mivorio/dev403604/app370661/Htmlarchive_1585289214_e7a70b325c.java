/*
 * Shows HTML content in a WebView inside one activity, loading a bundled asset page named by an
 * intent extra, restored WebView state, or a URL from a string resource, in that order of
 * preference. PageClient routes each navigation: app-store links and the tel, sms, mailto, geo,
 * market and vnd.youtube schemes go to other apps through intents, and other links either stay in
 * the WebView or are sent out, with lastHandledUrl recording what was handled. ChromeClient
 * answers storage-quota and geolocation prompts, parking the geolocation callback in geoCallback
 * and geoOrigin until onRequestPermissionsResult answers it. Lifecycle methods pause and resume
 * the WebView and cookie syncing, and the resumed flag decides whether the no-connection dialog
 * may appear.
 */
package com.mivorio.dev403604.app370661;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

import java.lang.reflect.InvocationTargetException;

public class Htmlarchive_1585289214_e7a70b325c extends MivorioActivity {
    /**
     * Set in onCreate and nulled once destroyed in onDestroy or onRenderProcessGone, so the
     * lifecycle, key and menu handlers check it for null first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so startRefresh and onPageFinished check it before
     * expanding or collapsing the refresh action view.
     */
    MenuItem refreshItem;
    /**
     * True from onPageStarted until onPageFinished; lets onCreateOptionsMenu start the refresh
     * indicator when the menu is built during a load.
     */
    private boolean loading = false;
    /**
     * Last non-blank URL that started loading; refresh and Retry reload it, and
     * showNoConnectionDialog reacts only to errors on this URL.
     */
    private String lastUrl;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation prompt, held while a rationale dialog or permission request is open and
     * cleared after onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * True between onResume and onPause; the no-connection dialog is shown only while this holds.
     */
    private boolean resumed;
    /**
     * Requested with request code 1, the same code onRequestPermissionsResult matches to answer
     * the pending geolocation prompt.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private static MivorioActivity.LicenseChecker licenseChecker = new MivorioActivity.LicenseChecker();

    @Override
    protected final boolean isRefreshable() {
        return false;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; does nothing when
     * webView is null, and a missing method, an access failure or an exception thrown inside the
     * method are all swallowed.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException ignore) {
			} catch (IllegalAccessException ignore) {
			} catch (InvocationTargetException e) {
			}
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Htmlarchive_1585289214_e7a70b325c_activity_title);
    }

    @Override
    protected final boolean checkLicense() {
        // Delegates to the shared static checker with the fixed key "none".
        return licenseChecker.check(this, "none");
    }

    @Override
    public final void finalizeAdSetup() {
        // Runs the base ad setup first, then loads the content placement into contentAdLayout with
        // the same false flag onCreate uses.
        super.finalizeAdSetup();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdIds.Placement.CONTENT, false);
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's own estimate and ignores the current quota; for example an
            // estimate of 5 MB yields a 10 MB quota.
            long quota = 2 * estimatedSize;
            quotaUpdater.updateQuota(quota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // While geolocation is off, the prompt is denied at once; otherwise it is granted if
            // both location permissions are held, and if not, the callback is parked and
            // permission is requested.
            if (Htmlarchive_1585289214_e7a70b325c.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1585289214_e7a70b325c.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Htmlarchive_1585289214_e7a70b325c.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Allows the origin without retaining the decision, so the page is asked again
                    // on later requests.
                    callback.invoke(origin, true, false);
                } else {
                    Htmlarchive_1585289214_e7a70b325c.this.geoCallback = callback;
                    Htmlarchive_1585289214_e7a70b325c.this.geoOrigin = origin;
                    // A rationale is shown when the system says it is warranted for either the
                    // fine or the coarse permission.
                    boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(
                            Htmlarchive_1585289214_e7a70b325c.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1585289214_e7a70b325c.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (rationale) {
                        String message = Htmlarchive_1585289214_e7a70b325c.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the request, answered later in
                                // onRequestPermissionsResult; Cancel denies the parked callback so
                                // the page is not left waiting.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Htmlarchive_1585289214_e7a70b325c.this,
                                                locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Htmlarchive_1585289214_e7a70b325c.this.geoCallback.invoke(Htmlarchive_1585289214_e7a70b325c.this.geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog counts as a denial, for the same reason as the
                        // Cancel button.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Htmlarchive_1585289214_e7a70b325c.this.geoCallback.invoke(Htmlarchive_1585289214_e7a70b325c.this.geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1585289214_e7a70b325c.this);

                        dialog.setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No rationale is needed, so the system request is made directly with the
                        // same request code.
                        ActivityCompat.requestPermissions(Htmlarchive_1585289214_e7a70b325c.this,
                                locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app does, remembering
     * the last handled URL so a return to about:blank can replay it.
     */
    final class PageClient extends WebViewClient {
        String lastHandledUrl = "";

        /**
         * Returns true when the app has taken over the navigation and the WebView must not load
         * it, false to let the WebView load it. Checks run in order: app-store links, then the
         * special schemes, then the handleExternally branch, which catches every remaining URL
         * when that flag is true, so the final branch only runs when it is false.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String originalUrlString = uri.toString();

            boolean isAppStoreUrl = UriChecks.isAppLink(uri);
            if (isAppStoreUrl) {
				// App-store links are always consumed; a failed launch only shows a toast naming
				// the link.
				if (!StoreLauncher.openAppLink(Htmlarchive_1585289214_e7a70b325c.this, uri)) {
					String errorMessage = Htmlarchive_1585289214_e7a70b325c.this.getString(R.string.failed_to_open_url,
							UriChecks.getDisplayUrl(uri));
					Toast.makeText(Htmlarchive_1585289214_e7a70b325c.this.getApplicationContext(), errorMessage,
							Toast.LENGTH_SHORT).show();
				}
                lastHandledUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // Converts the URI to a dial URI and opens the dialer with ACTION_DIAL, not a
                // direct call; like the branches below it returns true whether or not an app was
                // found.
                startActionOrToast(Intent.ACTION_DIAL, UriRewriter.rewrite(UriChecks.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // SMS schemes take this path only when handleExternally is false; otherwise they
                // fall through to the external branch below.
                startExternalActivity(UriRewriter.rewrite(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // The mailto, geo, market and vnd.youtube branches each open ACTION_VIEW on a
                // rewritten URI, with a scheme-specific toast when no app can take it.
                startActionOrToast(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActionOrToast(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActionOrToast(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActionOrToast(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternally) {
                // Links that UriChecks says belong in the WebView are recorded and left to the
                // WebView; anything else is converted to an external URI and opened through
                // StoreLauncher.
                boolean opened = false;
                Uri redirectedUri = null;
                String redirectedUrlString = null;
                try {
					if (UriChecks.opensInWebView(uri)) {  // navigate in WebView
						lastHandledUrl = originalUrlString;
						opened = false;
					} else {
						redirectedUri = UriRewriter.toExternalUri(uri);
						redirectedUrlString = redirectedUri.toString();
						try {
							// A missing handler app shows a toast but still counts as opened, so
							// the WebView does not try the link itself.
							StoreLauncher.openUrl(view.getContext(), redirectedUrlString);
						} catch (ActivityNotFoundException e) {
							String errorMessage = Htmlarchive_1585289214_e7a70b325c.this.getString(R.string.no_app_found_to_open_url);
							Toast.makeText(Htmlarchive_1585289214_e7a70b325c.this.getApplicationContext(), errorMessage,
									Toast.LENGTH_SHORT).show();
						}
						lastHandledUrl = redirectedUrlString;
						opened = true;
					}
                } catch (Exception e) {
                    // On any other failure, the toast names the original link if it belonged in
                    // the WebView, the converted link if conversion succeeded, and the original
                    // otherwise; each case returns true, so the WebView never loads a link that
                    // failed here.
                    if (UriChecks.opensInWebView(uri)) {
                        String errorMessage = Htmlarchive_1585289214_e7a70b325c.this.getString(R.string.failed_to_open_url,
                                UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri)));
                        Toast.makeText(Htmlarchive_1585289214_e7a70b325c.this.getApplicationContext(), errorMessage,
                                Toast.LENGTH_SHORT).show();
                        opened = true;
                        lastHandledUrl = originalUrlString;
                    } else if (redirectedUri != null) {
                        String errorMessage = Htmlarchive_1585289214_e7a70b325c.this.getString(R.string.failed_to_open_url,
                                UriChecks.getDisplayUrl(redirectedUri));
                        Toast.makeText(Htmlarchive_1585289214_e7a70b325c.this.getApplicationContext(), errorMessage,
                                Toast.LENGTH_SHORT).show();
                        opened = true;
                        lastHandledUrl = redirectedUrlString;
                    } else {
                        String errorMessage = Htmlarchive_1585289214_e7a70b325c.this.getString(R.string.failed_to_open_url,
                                UriChecks.getDisplayUrl(uri));
                        Toast.makeText(Htmlarchive_1585289214_e7a70b325c.this.getApplicationContext(), errorMessage,
                                Toast.LENGTH_SHORT).show();
                        opened = true;
                        lastHandledUrl = originalUrlString;
                    }
                }
                return opened;
            } else {
                // The bare asset webkit folder URL is left to the WebView without updating
                // lastHandledUrl.
                if ("file:///android_asset/webkit/".equals(originalUrlString)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(originalUrlString)) {
                    // A blank page replays the last handled URL: if its scheme is one of those
                    // listed it is dispatched through this method again, otherwise it is loaded
                    // into the WebView. For example, after a mailto link, a blank page reopens the
                    // mail app with that same rewritten mailto URI.
                    boolean useUrl = false;
                    // Returning to a blank page -- see if the saved URL can be processed
                    Uri uriSaved = Uri.parse(lastHandledUrl);
                    if (uriSaved != null) {
                        String schemeSaved = uriSaved.getScheme();
                        useUrl = "mivorio".equals(schemeSaved) ||
                                "tel".equals(schemeSaved) ||
                                "mailto".equals(schemeSaved) ||
                                "geo".equals(schemeSaved) ||
                                "market".equals(schemeSaved) ||
                                "vnd.youtube".equals(schemeSaved) ||
                                "sms".equals(schemeSaved) ||
                                "smsto".equals(schemeSaved);
                    }
                    if (useUrl) {
                        handleUrlScheme(view, uriSaved);
                    } else {
                        view.loadUrl(lastHandledUrl);
                    }
                    return true;
                }
                // Other URLs -- open in WebView
                lastHandledUrl = originalUrlString;
                return false;
            }
        }

        /**
         * Records the URI before trying, so a later about:blank can replay it even if no app was
         * found; any exception shows a toast and yields false, a result handleUrlScheme does not
         * use.
         */
        private boolean startExternalActivity(Uri uri, String scheme) {
            boolean opened = false;
            lastHandledUrl = uri.toString();
            try {
                Intent intent = StoreLauncher.buildIntent(uri, scheme);
                startActivity(intent);
                opened = true;
            } catch (Exception e) {
                Toast.makeText(Htmlarchive_1585289214_e7a70b325c.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return opened;
        }

        /**
         * Same pattern as startExternalActivity; an errMsgId of 0 suppresses the toast on failure.
         */
        private boolean startActionOrToast(String startScheme, Uri dataUri, int errMsgId) {
            lastHandledUrl = dataUri.toString();
            boolean opened = false;
            try {
                Intent intent = new Intent(startScheme, dataUri);
                startActivity(intent);
                opened = true;
            } catch (Exception e) {
                if (errMsgId != 0) {
                    Toast.makeText(Htmlarchive_1585289214_e7a70b325c.this.getApplicationContext(), errMsgId, Toast.LENGTH_SHORT).show();
                }
            }
            return opened;
        }

        /**
         * Errors on subresources or on earlier pages are ignored because only a failure of
         * lastUrl, the page now loading, passes this check.
         */
        private void showNoConnectionDialog(final WebView view, final String url) {
            if (lastUrl == null || !lastUrl.equals(url)) {
                return;
            }
            // Clear page from View so that it won't be displayed behind the AlertDialog
            view.loadUrl("about:blank");

            // The page is cleared even when the dialog is skipped; since about:blank does not
            // replace lastUrl, Retry or refresh still reloads the failed page.
            if (!resumed || isFinishing()) {
                // Activity is no longer on top
                return;
            }

            android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1585289214_e7a70b325c.this);

            dialog.setTitle("No Internet connection");
            dialog.setMessage("Please check your connection and try again.");
            // Retry reloads lastUrl as it is when the button is pressed, not the URL that failed.
            dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (lastUrl != null) {
                        view.loadUrl(lastUrl);
                    }
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            android.support.v7.app.AlertDialog m = dialog.create();
            m.show();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Request-based variant used on newer platforms; it forwards the request URL to the same
         * scheme handler as the string variant.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest wrr) {
            android.net.Uri uri = wrr.getUrl();
            return handleUrlScheme(wv, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, String url) {
            // A null or empty URL is consumed and recorded, so the WebView does not try to load
            // it.
            if (url != null && !url.equals("")) {
                return handleUrlScheme(wv, Uri.parse(url));
            } else {
                lastHandledUrl = url;
                return true;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state and collapses the refresh indicator; cookies are flushed
            // after each finished page.
            loading = false;
            if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync(); // Save cookies to persistent storage
            // After the blank page from the no-connection dialog, history is cleared, so Back in
            // onKeyDown finds no earlier pages to return to.
            if (url.equals("about:blank")) {
                view.clearHistory(); // Clear the WebView back history
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Blank pages are not recorded, so refresh and Retry keep targeting the last real
            // page.
            if (!url.equals(("about:blank"))) {
                lastUrl = url;
            }
            loading = true;
            startRefresh();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Older error callback with the same handling as the request-based one below.
            showNoConnectionDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            showNoConnectionDialog(view, failingUrl);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Crashed WebView can't be safely reused; destroy it
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // Returning true reports the renderer crash as handled, so the platform does not also
            // end the app's process; webView stays null afterwards.
            return true;
        }
    }

    /**
     * Shows the refresh indicator by expanding the refresh item's action view once the menu
     * exists.
     */
    protected final void startRefresh() {
        if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it once.
     */
    int themeIndex = -1;
    private int lastIndex = -1;
    /**
     * When true, every URL not caught by the app-store or special-scheme checks goes through the
     * external branch of handleUrlScheme.
     */
    private boolean handleExternally = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeIndex == -1) {
            themeIndex = com.mivorio.dev403604.app370661.ThemeUtils.getThemeId(this);
        }
        setActivityTitle(R.string.Htmlarchive_1585289214_e7a70b325c_activity_title);
        // CookieSyncManager must exist before onPageFinished, onResume and onPause call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are attached before any URL is loaded below, so the first navigation is
        // already routed through PageClient.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // From API 21, mixed content follows compatibility mode and third-party cookies are
        // accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { // > SDK_INT 7
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Zoom and the wide viewport follow zoomEnabled; the on-screen zoom buttons stay hidden
        // while pinch zoom remains available.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its MIME type; if none
        // exists, the URL is opened through StoreLauncher instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String urlStr, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                final Uri url = Uri.parse(urlStr);
                intent.setDataAndType(url, mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    StoreLauncher.openUrl(webView.getContext(), urlStr);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev403604.app370661.NAVIGATION_PAGE");
        }
        // A null or empty extra falls through to saved state or the default page.
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/" +
                    "Htmlarchive_1585289214_e7a70b325c" +
                    navigationPage;

			webView.loadUrl(url);

        } else if (savedInstanceState != null) {
            // Pairs with onSaveInstanceState, which writes the WebView state into the same bundle.
            webView.restoreState(savedInstanceState);
        } else {
            String webViewUrl = getString(R.string.Htmlarchive_1585289214_e7a70b325c_webview_content);
            webView.loadUrl(webViewUrl);
        }

        boolean dismissAdLayout = false;
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdIds.Placement.CONTENT, dismissAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page began loading before the menu existed, the indicator is started now, since
        // onPageStarted had no item to expand.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            startRefresh();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Destroyed before the base teardown and nulled, so later callbacks see no WebView.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloads the last real page rather than the current one, which after a
                    // connection error is the blank page; reload is used only when no page has
                    // started yet.
                    if (lastUrl != null) {
                        webView.loadUrl(lastUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed, which stops
        // showNoConnectionDialog from showing its dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a geolocation prompt is pending; an empty result
        // array, as when the request is interrupted, counts as denied, and [GRANTED, DENIED] is
        // also denied.
        if (requestCode == 1 && Htmlarchive_1585289214_e7a70b325c.this.geoCallback != null && Htmlarchive_1585289214_e7a70b325c.this.geoOrigin != null) {
            // Granted only if there are results and all of them are granted
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // The parked callback is answered exactly once and then cleared, so a stale origin
            // cannot be answered later.
            Htmlarchive_1585289214_e7a70b325c.this.geoCallback.invoke(Htmlarchive_1585289214_e7a70b325c.this.geoOrigin, granted, false);
            Htmlarchive_1585289214_e7a70b325c.this.geoCallback = null;
            Htmlarchive_1585289214_e7a70b325c.this.geoOrigin = null;
        } else {
            // Other request codes, or results with no pending prompt, go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and sets resumed again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves WebView state only while it exists; onCreate restores it when no navigation extra
        // is given.
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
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

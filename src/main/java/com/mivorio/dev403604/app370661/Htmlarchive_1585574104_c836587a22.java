/*
 * Shows bundled HTML asset pages or a configured start URL in a WebView, and routes the page's
 * links, downloads, load errors and location prompts to other apps or dialogs. onCreate configures
 * the WebView and its two clients and picks what to load; the lifecycle callbacks pause, resume,
 * save and destroy the WebView. ArchiveWebViewClient decides for each link whether the WebView
 * loads it or an intent is launched, and records the last handled URL in lastUrl. Both clients
 * share currentUrl and pageLoading with the activity, which drive the refresh item and the retry
 * dialog. A location prompt that needs runtime permission is held in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers request code 1.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Htmlarchive_1585574104_c836587a22 extends MivorioActivity {
    /**
     * Becomes null after onDestroy or after the render process is gone, so later callbacks test it
     * before use.
     */
    WebView webView = null;
    MenuItem refreshItem;
    /**
     * True between onResume and onPause; handleLoadError raises its retry dialog only while this
     * is set.
     */
    private boolean resumed;
    /**
     * Last page URL started other than about:blank; refresh and retry reload it, and
     * handleLoadError compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * -1 means not yet resolved; onCreate fills it only in that case, so a value set earlier is
     * kept.
     */
    int themeId = -1;
    private int savedTheme = -1;
    /**
     * Selects which branch of handleUrl gets sms and smsto links and any URL with no dedicated
     * scheme branch.
     */
    private boolean useUriRewriting = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created during a load can
     * still show the loading state.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and every location prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * A location prompt waiting for the runtime permission answer; it is set together with
     * pendingGeoOrigin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Invokes a no-argument WebView method by name; failures are ignored.
    private void callWebView(String methodName) {
        if(webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected final boolean isRefreshable() {
        // Reloading goes through the refresh menu item handled in onOptionsItemSelected.
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Htmlarchive_1585574104_c836587a22_activity_title);
    }

    @Override
    protected final boolean checkLicense() {
        return licenseChecker.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void finalizeAdSetup() {
        super.finalizeAdSetup();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdIds.Placement.CONTENT, false);
    }

    /**
     * An expanded action view on the refresh item marks a load in progress, and onPageFinished
     * collapses it. Before the menu exists the item is null, so this does nothing;
     * onCreateOptionsMenu catches up through pageLoading.
     */
    protected final void updateRefreshState() {
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(themeId == -1) {
            themeId = ThemeUtils.getThemeId(this);
        }
        setActivityTitle(R.string.Htmlarchive_1585574104_c836587a22_activity_title);
        // CookieSyncManager.getInstance is used in onPause, onResume and onPageFinished, so the
        // instance must be created here first.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Puts the WebView database under the app's private data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // Mixed-content mode and third-party cookie settings are available only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled switches built-in zoom, zoom support, overview mode and the wide viewport
        // together, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to any activity that views its MIME type; if none exists, the URL
        // goes to StoreLauncher.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anf) {
                    StoreLauncher.openUrl(webView.getContext(), url);
                }
            }
        });
        Intent currentIntent = getIntent();
        String pageName = "";
        if(currentIntent != null) {
            // getStringExtra returns null when the extra is missing, which the check below treats
            // the same as an empty name.
            pageName = currentIntent.getStringExtra("com.mivorio.dev403604.app370661.NAVIGATION_PAGE");
        }
        if(pageName != null && !pageName.equals("")) {
            String pageUrl = "file:///android_asset/Htmlarchive_1585574104_c836587a22" + pageName;
            webView.loadUrl(pageUrl);
        } else if(savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Htmlarchive_1585574104_c836587a22_webview_content));
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdIds.Placement.CONTENT, false);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can expand or collapse it later.
        refreshItem = menu.findItem(R.id.refresh);
        if(pageLoading) {
            updateRefreshState();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy() {
        // The WebView is destroyed before super and the field cleared, so late callbacks skip it.
        if(webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; the activity handles the key only when no earlier
        // page remains.
        if((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.refresh) {
            if (webView != null) {
                // currentUrl is preferred because, after a load error, the WebView shows
                // about:blank, and reload would only reload that blank page.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
        callWebView("onPause");
        // Cookie syncing stops while the activity is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a prompt still waiting is answered here; every other result
        // goes to super.
        if(requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean allowLocation = false;
        // Location is allowed only when at least one result came back and all of them are granted.
        // An empty array, as after an interrupted request, denies it.
        if(grantResults.length > 0) {
            allowLocation = true;
            for(int gr : grantResults) {
                if(gr != PackageManager.PERMISSION_GRANTED) {
                    allowLocation = false;
                    break;
                }
            }
        }
        // The false third argument means WebView does not retain the answer, so the origin is
        // asked again next time.
        pendingGeoCallback.invoke(pendingGeoOrigin, allowLocation, false);
        // Clearing both fields lets a later prompt wait for its own answer.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    public void onResume() {
        super.onResume();
        callWebView("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(webView != null) {
            webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Requested together under code 1, which onRequestPermissionsResult matches.
     */
    private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static MivorioActivity.LicenseChecker licenseChecker = new MivorioActivity.LicenseChecker();

    final class ArchiveWebChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overrun grants twice the estimated size; an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: the feature is off and the prompt is denied, both permissions are
            // held and it is allowed, or the prompt waits while permission is requested.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if(ContextCompat.checkSelfPermission(Htmlarchive_1585574104_c836587a22.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Htmlarchive_1585574104_c836587a22.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // When the system advises a rationale, a dialog explains it first: OK requests the
                // permissions, while Cancel or dismissing the dialog denies the waiting prompt.
                if(ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1585574104_c836587a22.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1585574104_c836587a22.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String msg = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case AlertDialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Htmlarchive_1585574104_c836587a22.this, LOCATION_PERMISSIONS, 1);
                                    break;
                                case AlertDialog.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    AlertDialog ad = new AlertDialog.Builder(Htmlarchive_1585574104_c836587a22.this)
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(ocl)
                            .create();
                    ad.show();
                } else {
                    ActivityCompat.requestPermissions(Htmlarchive_1585574104_c836587a22.this, LOCATION_PERMISSIONS, 1);
                }
            }
        }
    }

    final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Last URL routed or let through; the about:blank branch of handleUrl uses it to repeat an
         * external launch or reload the page.
         */
        String lastUrl = "";

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public void onLoadResource(WebView view, String url) {
        }

        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if(refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes the cookies from the finished page to storage.
            CookieSyncManager.getInstance().sync();
            // handleLoadError replaces a failed page with about:blank; clearing history here keeps
            // Back from returning into the blank page or the failed pages behind it.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps the real page for refresh and
            // retry.
            if(!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshState();
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both onReceivedError overloads pass the failing URL to handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This callback can also report subresource failures; handleLoadError ignores any URL
            // other than currentUrl, so only the main page's failure acts.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the crash was handled, so the app keeps running; the
            // field is cleared so other handlers skip the dead WebView.
            if(webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        // Replaces a failed page with a blank one and offers to retry it.
        private void handleLoadError(final WebView view, String url) {
            // Only a failure of the page currently shown acts; the dialog appears only while the
            // activity is resumed and not finishing.
            if(currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if(resumed && !isFinishing()) {
                    AlertDialog ad = new AlertDialog.Builder(Htmlarchive_1585574104_c836587a22.this)
                            .setTitle("No Internet connection")
                            .setMessage("Please check your connection and try again.")
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if(currentUrl != null) {
                                        // currentUrl still holds the failed page because
                                        // onPageStarted never records about:blank.
                                        view.loadUrl(currentUrl);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    ad.show();
                }
            }
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer WebViews call this overload; the String overload below serves older ones, and
            // both route through handleUrl.
            return handleUrl(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A null or empty URL is consumed and not loaded.
            if(url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * A true result means the link was handled outside the WebView; false lets the WebView
         * load it. Checks run in order: app links, tel, sms and smsto only when rewriting is off,
         * mailto, geo, market, vnd.youtube, then the rewriting or plain branch.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if(UriChecks.isAppLink(uri)) {
                if(!StoreLauncher.openAppLink(Htmlarchive_1585574104_c836587a22.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
                // launchIntent sets lastUrl itself, and a missing dialer shows its toast there.
                launchIntent(Intent.ACTION_DIAL, UriRewriter.rewrite(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if(!useUriRewriting && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternal(UriRewriter.rewrite(uri, 5432), scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if(useUriRewriting) {
                Uri transformedUri = null;
                String transformedUrl = null;
                try {
                    if(UriChecks.opensInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    transformedUri = UriRewriter.toExternalUri(uri);
                    transformedUrl = transformedUri.toString();
                    try {
                        StoreLauncher.openUrl(view.getContext(), transformedUrl);
                    } catch (ActivityNotFoundException anf) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = transformedUrl;
                    return true;
                } catch (Exception e) {
                }
                // The message names the formatted original URL, the converted URL if conversion
                // got that far, or the raw original.
                if(UriChecks.opensInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if(transformedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(transformedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = transformedUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                // The link still counts as handled, so the WebView does not load a URL that could
                // not be routed.
                lastUrl = url;
                return true;
            } else {
                // This exact asset URL always loads in the WebView.
                if("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                // A blank page after an external link: handle that link again or reload the last page.
                if("about:blank".equalsIgnoreCase(url)) {
                    boolean intercepted = false;
                    Uri lastUri = Uri.parse(lastUrl);
                    if(lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        // A last URL with one of these schemes was handled outside the WebView, so
                        // it goes through handleUrl again; any other is reloaded in the WebView.
                        if("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                                || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            intercepted = true;
                        }
                    }
                    if(intercepted) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // Any other URL is recorded and left for the WebView to load.
                lastUrl = url;
                return false;
            }
        }

        /**
         * lastUrl is set before the launch, so the about:blank branch sees it even when the launch
         * fails. Any exception shows a toast and returns false.
         */
        private boolean launchExternal(Uri uri, String launchedFromUriScheme) {
            lastUrl = uri.toString();
            try {
                Intent i = StoreLauncher.buildIntent(uri, launchedFromUriScheme);
                startActivity(i);
            } catch (Exception ae) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Works like launchExternal with a plain intent; an errorStringId of 0 suppresses the
         * failure toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorStringId) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
            } catch (Exception ae) {
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }
    }
}

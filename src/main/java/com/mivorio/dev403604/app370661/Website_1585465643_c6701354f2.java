/*
 * Hosts a WebView screen that loads one of three things: a bundled asset page named in the
 * launching intent, a restored saved state, or a URL from a string resource. PageClient looks at
 * each navigation and either lets the WebView load it or hands it to another app, such as dialer,
 * mail, maps, store, video, SMS or app links. It records the URL in lastUrl so that an about:blank
 * navigation can replay it. ChromeClient answers geolocation prompts, parking the callback and
 * origin in fields until onRequestPermissionsResult resolves them under request code 1. Page start
 * and finish drive the loading flag and the refresh item's action view.
 */
package com.mivorio.dev403604.app370661;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website_1585465643_c6701354f2 extends MivorioActivity
		{
	/**
	 * Requested together under request code 1; location is granted only if every entry comes back
	 * granted.
	 */
	private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

	
		/**
		 * One checker shared by every instance of this activity; checkLicense passes this activity
		 * and "none" to it.
		 */
		private static LicenseChecker launchHelper = new LicenseChecker();
	
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Set by onPageStarted for every page except about:blank, so after an error blanks the view it
	 * still names the failed page for refresh and Retry.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the retry dialog is shown only while this is true.
	 */
	private boolean resumed;
	
	int themeId = -1;
	private int pendingCode = -1;
	
	/**
	 * When true, sms/smsto links skip their own branch, and other URLs that do not open in the
	 * WebView go to another app through UriRewriter.toExternalUri.
	 */
	private boolean externalHandling = false;
	/**
	 * Lets onCreateOptionsMenu expand the refresh item when the menu is built while a page is
	 * still loading.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the answer ChromeClient gives to
	 * location prompts.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = false;
	/**
	 * Hold a location prompt while a runtime permission request is outstanding;
	 * onRequestPermissionsResult answers the prompt and clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection, doing nothing when
	 * webView is null after onDestroy or a lost render process; a missing method or one that
	 * throws is swallowed, so a failed call has no effect.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView == null) {
			return;
		}
		try
		{
			WebView.class.getMethod(name, new Class[0]).invoke(webView, new Object[0]);
		}
		catch (NoSuchMethodException ignored)
		{
		}
		catch (IllegalAccessException ignored)
		{
		}
		catch (InvocationTargetException localInvocationTargetException) {}
	}
				
		protected final boolean isRefreshable() { return false; }

		public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes);	}
	
		
	protected final String getActivityType() { return "Website"; }
	
	protected final String getActivityTitle() { return getString(R.string.Website_1585465643_c6701354f2_activity_title); }
	
	protected final boolean checkLicense() { return launchHelper.check(this, "none"); }

	protected final void setContentLayout() { setContentView(R.layout.webview_main); }
	
	public final void finalizeAdSetup() { super.finalizeAdSetup(); }
	
	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it. Does
	 * nothing before the options menu exists.
	 */
	protected final void refreshMenuItem()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// -1 marks the theme as not yet looked up, so the lookup happens once per instance.
		if (themeId == -1) {
			themeId = ThemeUtils.getThemeId(this);
		}
		setActivityTitle(R.string.Website_1585465643_c6701354f2_activity_title);
		
		// Creates the sync manager that onResume, onPause and onPageFinished later reach through
		// getInstance.
		CookieSyncManager.createInstance(this);
		webView = ((WebView)findViewById(R.id.webView1));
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
		CookieManager.getInstance();
		CookieManager.setAcceptFileSchemeCookies(true);
		if (Build.VERSION.SDK_INT >= 21)
		{
			webView.getSettings().setMixedContentMode(2);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// All five zoom settings follow zoomEnabled, while the on-screen zoom buttons stay hidden
		// either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are handed to another app by URL and MIME type. If no activity matches, the
		// URL goes to StoreLauncher.openUrl instead.
		webView.setDownloadListener(new DownloadListener()
		{
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent("android.intent.action.VIEW");
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					StoreLauncher.openUrl(webView.getContext(), url);
				}
			}
		});
		
		// Source precedence: a non-empty intent extra wins, then saved state, then the resource
		// URL.
		String url = "";
		Intent i = getIntent();
		if (i != null) {
			url = i.getStringExtra("com.mivorio.dev403604.app370661.NAVIGATION_PAGE");
		}
		if ((url != null) && (!url.equals("")))
		{
			url = "file:///android_asset/Website_1585465643_c6701354f2" + url;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Website_1585465643_c6701354f2_webview_content));
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can expand and collapse its action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			refreshMenuItem();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	public void onDestroy()
	{
		// Nulling webView makes the later null checks in lifecycle and menu code skip the
		// destroyed view.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first and leaves the activity only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack()))
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;
		switch (id)
		{
		// Loads currentUrl rather than calling reload, so after an error swapped in about:blank
		// the refresh returns to the failed page instead of reloading the blank one.
		case R.id.refresh:
			handled = true;
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Code 1 matches the requests made in ChromeClient; other codes, or results with no prompt
		// waiting, go to the superclass.
		if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null))
		{
			boolean granted = false;
			// An empty result array, as when the request is interrupted, denies. Otherwise every
			// entry must be 0 (granted): {0, -1} gives false.
			if (grantResults.length > 0)
			{
				granted = true;
				for (int result : grantResults) {
					if (result != 0)
					{
						granted = false;
						break;
					}
				}
			}
			// The final false tells the WebView not to remember this decision for the origin.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	public void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}
	
	public void onStart()
	{
		super.onStart();
	}
	
	public void onStop()
	{
		super.onStop();
	}
	
	final class PageClient extends WebViewClient
	{
		/**
		 * Last URL this client handled or let load; an about:blank navigation replays it.
		 */
		String lastUrl = "";
		
		private PageClient() {}
		
		/**
		 * Acts only when the failing URL is the current page, so failed subresources are ignored.
		 * The view is blanked first, and the dialog appears only while the activity is resumed and
		 * not finishing.
		 */
		private void showRetryDialog(final WebView view, String failingUrl)
		{
			if ((currentUrl != null) && (currentUrl.equals(failingUrl)))
			{
				view.loadUrl("about:blank");
				if ((resumed) && (!isFinishing()))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Website_1585465643_c6701354f2.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int result)
						{
							if (currentUrl != null) {
								// currentUrl still names the failed page because onPageStarted
								// skips about:blank.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int result)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}
		
		/**
		 * Records the URI before trying; any exception from building or starting the intent shows
		 * a toast and returns false.
		 */
		private boolean launchExternalIntent(Uri intentUri, String scheme)
		{
			lastUrl = intentUri.toString();
			try
			{
				Intent intent = StoreLauncher.buildIntent(intentUri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * Returns true when this client dealt with the URL and false when the WebView should load
		 * it. The checks run in order: app links, then per-scheme handlers, then the
		 * externalHandling branch, then the webkit asset page, then about:blank replay, else a
		 * normal load.
		 */
		private boolean handleUrlOverride(WebView view, Uri url)
		{
			String scheme = url.getScheme();
			String urlString = url.toString();
			
			if (UriChecks.isAppLink(url))
			{
				if (!StoreLauncher.openAppLink(Website_1585465643_c6701354f2.this, url))
				{
					Toast.makeText(
							getApplicationContext(), 
							getString(R.string.failed_to_open_url, 
							new Object[] { UriChecks.getDisplayUrl(url) }), 
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = url.toString();
				return true;
			}
			if ("tel".equals(scheme))
			{
				// The tel URL is turned into a dial URI and opened with DIAL, which fills the
				// dialer without placing the call.
				Uri dialUri = UriRewriter.rewrite(UriChecks.toDialUri(url), 5432);
				launchIntentWithFallback("android.intent.action.DIAL", dialUri, R.string.dialer_not_available);
				return true;
			}
			// This branch applies only when externalHandling is false; otherwise SMS links fall to
			// the external branch below.
			if ((!externalHandling) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
			{
				Uri smsUri = UriRewriter.rewrite(url, 5432);
				launchExternalIntent(smsUri, scheme);
				return true;
			}
			if ("mailto".equals(scheme))
			{
				Uri mailUri = UriRewriter.rewrite(url, 5418);
				launchIntentWithFallback("android.intent.action.VIEW", mailUri, R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme))
			{
				Uri geoUri = UriRewriter.rewrite(url, 5418);
				launchIntentWithFallback("android.intent.action.VIEW", geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme))
			{
				Uri marketUri = UriRewriter.rewrite(url, 5432);
				launchIntentWithFallback("android.intent.action.VIEW", marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme))
			{
				Uri youtubeUri = UriRewriter.rewrite(url, 5383);
				launchIntentWithFallback("android.intent.action.VIEW", youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			}
			if (externalHandling)
			{
				Uri finalUri = null;
				String finalString = null;
				try
				{
					// URLs meant for the WebView return false and load in place.
					if (UriChecks.opensInWebView(url))
					{
						lastUrl = urlString;
						return false;
					}
					finalUri = UriRewriter.toExternalUri(url);
					finalString = finalUri.toString();
					try
					{
						StoreLauncher.openUrl(view.getContext(), finalString);
					}
					catch (ActivityNotFoundException localActivityNotFoundException)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = finalString;
					return true;
				}
				catch (Exception localException)
				{
					// any failure falls through to the error toast below
				}
				// Reached only when the try block threw. The toast names the rewritten URI if
				// toExternalUri produced one, otherwise the original URL.
				if (UriChecks.opensInWebView(url))
				{
					Toast.makeText(
							getApplicationContext(), 
							getString(R.string.failed_to_open_url, 
							new Object[] { UriChecks.formatForDisplay(UriChecks.getDisplayUrl(url)) }
							), Toast.LENGTH_SHORT).show();
				}
				else if (finalUri != null)
				{
					Toast.makeText(
							getApplicationContext(), 
							getString(R.string.failed_to_open_url, 
							new Object[] { UriChecks.getDisplayUrl(finalUri) }), 
							Toast.LENGTH_SHORT).show();
					// With a rewritten URI the navigation is still reported as handled and
					// recorded as that URI.
					lastUrl = finalString;
					return true;
				}
				else
				{
					Toast.makeText(
							getApplicationContext(), 
							getString(R.string.failed_to_open_url, 
							new Object[] { UriChecks.getDisplayUrl(url) }), 
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = urlString;
				return true;
			}
			// This asset page loads in the WebView without updating lastUrl.
			String asset = "file:///android_asset/webkit/";
			if (asset.equals(urlString)) {
				return false;
			}
			// about:blank is always reported as handled. If lastUrl had an externally handled
			// scheme, the handler runs again with it; otherwise lastUrl is loaded in the WebView.
			if ("about:blank".equalsIgnoreCase(urlString))
			{
				boolean handle = false;
				Uri last = Uri.parse(lastUrl);
				if (last != null)
				{
					String lastScheme = last.getScheme();
					if (("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme))) {
						handle = true;
					}
				}
				if (handle) {
					handleUrlOverride(view, last);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Every other URL is recorded and left to the WebView to load.
			lastUrl = urlString;
			return false;
		}
		
		/**
		 * Records the data URI, then starts an intent with the given action. On any failure it
		 * shows failMessageId, unless that is 0, and returns false.
		 */
		private boolean launchIntentWithFallback(String action, Uri data, int failMessageId)
		{
			lastUrl = data.toString();
			try
			{
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (failMessageId != 0) {
					Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
		
		public final void onLoadResource(WebView view, String url)
		{
		}
		
		/**
		 * Clears the loading state, collapses the refresh view and flushes cookies.
		 */
		public final void onPageFinished(WebView view, String url)
		{
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Dropping history after a blank page leaves the Back key, which follows
				// canGoBack, no entry to step back into.
				view.clearHistory();
			}
		}
		
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is not recorded, so refresh and Retry keep the page it replaced.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			refreshMenuItem();
		}
		
		/**
		 * Both error callbacks pass the failing URL to showRetryDialog; its currentUrl check
		 * filters out subresource failures.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showRetryDialog(view, failingUrl);
		}
		
		@TargetApi(24)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			showRetryDialog(view, request.getUrl().toString());
		}
		
		/**
		 * Destroys and nulls the view so later null checks skip it; returning true reports the
		 * loss as handled.
		 */
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		
		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrlOverride(view, request.getUrl());
		}
		
		public final boolean shouldOverrideUrlLoading(WebView view, String urlString)
		{
			// Null or empty URLs are recorded and blocked by returning true.
			if ((urlString != null) && (!urlString.equals("")))
			{
				Uri url = Uri.parse(urlString);
				return handleUrlOverride(view, url);
			}
			lastUrl = urlString;
			return true;
		}
	}
	
	final class ChromeClient extends WebChromeClient
	{
		private ChromeClient() {}
		
		/**
		 * Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
		 */
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater)
		{
			quotaUpdater.updateQuota(2L * estimatedSize);
		}
		
		public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Both permissions already granted (0), so the origin is allowed at once without
				// storing the callback.
				if ((ContextCompat.checkSelfPermission(Website_1585465643_c6701354f2.this, "android.permission.ACCESS_FINE_LOCATION") == 0) && (ContextCompat.checkSelfPermission(Website_1585465643_c6701354f2.this, "android.permission.ACCESS_COARSE_LOCATION") == 0))
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					// Parked for onRequestPermissionsResult or the rationale dialog to answer.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// When a rationale is due, a dialog explains first: OK requests the
					// permissions, while Cancel or dismissing denies the origin.
					if ((ActivityCompat.shouldShowRequestPermissionRationale(Website_1585465643_c6701354f2.this, "android.permission.ACCESS_FINE_LOCATION")) || (ActivityCompat.shouldShowRequestPermissionRationale(Website_1585465643_c6701354f2.this, "android.permission.ACCESS_COARSE_LOCATION")))
					{
						String msg = Website_1585465643_c6701354f2.this.getString(R.string.location_permission_request);
						android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialog, int result)
							{
								switch (result) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website_1585465643_c6701354f2.this, Website_1585465643_c6701354f2.locationPermissions, 1);
									break;
								}
							}
						};
						android.content.DialogInterface.OnCancelListener ocl = new android.content.DialogInterface.OnCancelListener()
						{
							public final void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Website_1585465643_c6701354f2.this).setMessage(msg);
						builder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(ocl).create().show();
						
					}
					else
					{
						ActivityCompat.requestPermissions(Website_1585465643_c6701354f2.this, locationPermissions, 1);
					}
				}
			}
			else {
				// Geolocation off: every origin is denied without asking.
				callback.invoke(origin, false, false);
			}
		}
	}
}

/*
 * Hosts a single WebView that shows either a page from a bundled asset folder, when the intent
 * names one, or a start URL from resources. onCreate configures the view and attaches
 * PageWebViewClient and ArchiveChromeClient. The page client either hands each navigation back to
 * the WebView or sends it to another app by scheme, and it turns main-page load failures into a
 * retry dialog. Several fields are shared between the activity and its inner clients: failedUrl,
 * loading, resumed and webView are written by callbacks and read by the menu, key and lifecycle
 * methods. A geolocation request is held in two pending fields until the runtime permission result
 * arrives.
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
import android.support.v7.app.AlertDialog;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Htmlarchive_1591387240_a85f8671c7 extends MivorioActivity
{

	/**
	 * Null after onDestroy or after the render process dies; the key, menu, lifecycle and save
	 * handlers check for null before using it.
	 */
	WebView webView;
	/**
	 * Set only once the options menu is inflated; until then the loading-indicator calls skip it.
	 */
	MenuItem refreshItem;
	/**
	 * Holds the last non-blank URL whose load started, whether or not it failed; handleFailedLoad
	 * compares against it and the refresh item reloads it.
	 */
	private String failedUrl;
	/**
	 * True only between onResume and onPause, so the error dialog is never built for a paused or
	 * finishing activity.
	 */
	private boolean resumed;
	/**
	 * -1 means not read yet; onCreate fills it once from ThemeUtils.
	 */
	int themeResId = -1;

	@Override
	protected final boolean isRefreshable ()
	{
		return false;
	}

	@Override
	public final String[] getActivityClasses ()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType ()
	{
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle ()
	{
		return getString(R.string.Htmlarchive_1591387240_a85f8671c7_activity_title);
	}

	/**
	 * One static instance serves every instance of this activity.
	 */
	private static MivorioActivity.LicenseChecker helper = new MivorioActivity.LicenseChecker();
	@Override
	protected final boolean checkLicense ()
	{
		return helper.check(this, "none");
	}

	@Override
	protected final void setContentLayout ()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void finalizeAdSetup()
	{
		super.finalizeAdSetup();
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; if the method is
	 * missing, inaccessible or throws, nothing further happens.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it
	 * again.
	 */
	protected final void updateRefreshItem ()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed();
	}

	@Override
    public void onCreate (Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		// Only looked up while the field still holds its initial -1.
		if (themeResId == -1) {
			themeResId = ThemeUtils.getThemeId(this);
		}

		setActivityTitle(R.string.Htmlarchive_1591387240_a85f8671c7_activity_title);

		// The sync manager must exist before getInstance() is used in the page client and in
		// onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());

		// geolocationEnabled defaults to false, so this stays off unless the field changes; the
		// chrome client denies location prompts under the same flag.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's own databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mode 2 is WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE; third-party cookies are set per
		// WebView and need API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(2);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Every zoom setting follows zoomEnabled; the on-screen zoom buttons stay hidden, so
		// zooming is by pinch only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download goes to whichever app accepts ACTION_VIEW for that URL and MIME type; if none
		// does, StoreLauncher.openUrl is tried with the bare URL.
		webView.setDownloadListener(new DownloadListener() {

			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Open on Browser
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					StoreLauncher.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			// Returns null when the extra is absent; the check below treats null and empty alike.
			navigationPage = intent.getStringExtra("com.mivorio.dev403604.app370661.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals(""))
		{
			String pageUrl = "file:///android_asset/Htmlarchive_1591387240_a85f8671c7" + navigationPage;
			webView.loadUrl(pageUrl);
		}
		else
		{
			String url = getString(R.string.Htmlarchive_1591387240_a85f8671c7_webview_content);
			// Saved WebView state is restored only on this branch, so a page named in the intent
			// always loads from scratch when the activity is recreated.
			if (savedInstanceState != null)
			{
				webView.restoreState(savedInstanceState);
			}
			else
			{
				webView.loadUrl(url);
			}
		}
    }

	/**
	 * Receives page and navigation callbacks for webView; lastUri records the last URL or intent
	 * target this client dispatched, so a later about:blank navigation can replay it.
	 */
	final class PageWebViewClient extends WebViewClient
	{
		String lastUri = "";
		@Override
		public void onLoadResource (WebView view, String url)
		{
		}
		@Override
		public void onPageFinished (WebView view, String url)
		{
			// Set in onPageStarted and cleared here; onCreateOptionsMenu reads it to decide
			// whether a newly created refresh item should be expanded.
			loading = false;
			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// handleFailedLoad loads about:blank in place of an error page; clearing history here
			// keeps the back key from stepping onto it.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}
		@Override
		public void onPageStarted (WebView view, String url, Bitmap icon)
		{
			// The blank placeholder is skipped so that a retry or refresh still targets the real
			// page.
			if (!url.equals("about:blank"))
			{
				failedUrl = url;
			}
			loading = true;
			updateRefreshItem();
		}
		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
		{
			// Both error callbacks pass the failing URL, as a string, to handleFailedLoad.
			handleFailedLoad(view, failingUrl);
		}
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error)
		{
			int errorCode = error.getErrorCode();

			handleFailedLoad(view, request.getUrl().toString());
		}

		private void handleFailedLoad (final WebView view, String failingUrl)
		{
			if (failedUrl != null && failedUrl.equals(failingUrl))
			{
				// Don't display error in the webview
				view.loadUrl("about:blank");
				if (resumed && !isFinishing())
				{
					// Display error dialog instead...
					AlertDialog.Builder dialog = new AlertDialog.Builder(Htmlarchive_1591387240_a85f8671c7.this);
					dialog.setTitle("No Internet connection");
					dialog.setMessage("Please check your connection and try again.");
					dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (failedUrl != null) {
								// Retry reads failedUrl at click time; loading about:blank above
								// left it unchanged.
								view.loadUrl(failedUrl);
							}
						}
					});
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.create().show();
				}
			}
		}
		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
		{
			return handleUrlOverride(view, request.getUrl());
		}
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String urlStr)
		{
			// A null or empty URL is swallowed: returning true stops the WebView from loading
			// anything.
			if (urlStr == null || urlStr.equals(""))
			{
				lastUri = urlStr;
				return true;
			}
			return handleUrlOverride(view, Uri.parse(urlStr));
		}

		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail)
		{
			// kill the webView if something goes wrong with it...
			if (webView != null) {
					webView.destroy();
					webView = null;
			}
			// Returning true tells the platform the dead renderer was handled, so the app process
			// keeps running; the field was nulled so that later calls skip the destroyed view.
			return true;
		}

		/**
		 * Returns false to let the WebView load uri, or true when something else handles it.
		 * Checks run in a fixed order: app links, tel, then sms/smsto only when
		 * handleUrlsInternally is false, then mailto, geo, market and vnd.youtube; each of these
		 * goes to another app and is consumed. Example: tel:555 passes through UriChecks.toDialUri
		 * and UriRewriter.rewrite into an ACTION_DIAL intent.
		 */
		private boolean handleUrlOverride (WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlStr = uri.toString();
			if (UriChecks.isAppLink(uri))
			{
				if (!StoreLauncher.openAppLink(Htmlarchive_1591387240_a85f8671c7.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				// Recorded even when opening failed, so an about:blank replay retries it.
				lastUri = uri.toString(); 
				return true;
			}
			if ("tel".equals(scheme))
			{
				startIntentForUri(Intent.ACTION_DIAL, UriRewriter.rewrite(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// With internal handling on, sms and smsto skip this branch and reach the
			// opensInWebView test below.
			if (!handleUrlsInternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				openExternalUri(UriRewriter.rewrite(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme))
			{
				startIntentForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme))
			{
				startIntentForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme))
			{
				startIntentForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme))
			{
				startIntentForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// handleUrlsInternally is true by default. Then only URLs that UriChecks.opensInWebView
			// accepts stay in the WebView and every other URL is opened outside, so the asset and
			// about:blank checks below run only when it is false.
			if (handleUrlsInternally)
			{
				Uri targetUri = null;
				String targetUrl = null;
				try
				{
					if (UriChecks.opensInWebView(uri))
					{
						lastUri = urlStr;
						return false;
					}
					// If this conversion throws, targetUri stays null and the catch reports the
					// original uri instead.
					targetUri = UriRewriter.toExternalUri(uri);
					targetUrl = targetUri.toString();
					try
					{
						// A missing activity only shows a toast here; any other exception from
						// these calls lands in the outer catch.
						StoreLauncher.openUrl(view.getContext(), targetUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUri = targetUrl;
					return true;
				}
				catch (Exception e)
				{
					// Every path through this catch consumes the navigation and shows a toast
					// naming a URL: the formatted display form when opensInWebView accepts uri,
					// otherwise the converted target if one was built, otherwise the original.
					if (UriChecks.opensInWebView(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					}
					else
					{
						if (targetUri != null)
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(targetUri)), Toast.LENGTH_SHORT).show();
							lastUri = targetUrl;
							return true;
						}
						else
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						}
					}
					lastUri = urlStr;
					return true;
				}
			}
			if ("file:///android_asset/webkit/".equals(urlStr))
			{
				// Let the webview go on loading this asset itself.
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(urlStr))
			{
				// Retry the last special-scheme link, otherwise reload the last URL.
				Uri lastUri = Uri.parse(this.lastUri);
				// The local lastUri above shadows the field, which is reached as this.lastUri; the
				// scheme list below holds the schemes this method sends to other apps, plus
				// mivorio.
				String lastScheme = null;
				boolean isPlayback = false;
				if (lastUri != null)
				{
					lastScheme = lastUri.getScheme();
					isPlayback = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (isPlayback)
				{
					handleUrlOverride(view, lastUri);
				}
				else
				{
					// Any other recorded URL, such as an earlier http link, is loaded straight
					// into the view.
					view.loadUrl(this.lastUri);
				}
				// Either way, we have started another request so return true
				return true;
			}
			// Any other URL is remembered and left for the WebView to load.
			this.lastUri = urlStr;
			return false;
		}
		/**
		 * Records uri first so a later replay can retry it, then starts an activity for action. On
		 * any exception it shows errorMsgResource, unless that is 0, and returns false, though
		 * handleUrlOverride returns true either way.
		 */
		private boolean startIntentForUri (String action, Uri uri, int errorMsgResource)
		{
			lastUri = uri.toString(); 
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (errorMsgResource != 0)
				{
					Toast.makeText(getApplicationContext(), errorMsgResource, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		/**
		 * Same record-then-launch steps, with the intent built by StoreLauncher.buildIntent from
		 * uri and scheme; any failure shows the generic no-app toast.
		 */
		private boolean openExternalUri(Uri uri, String scheme)
		{
			lastUri = uri.toString(); 
			try
			{
				Intent intent = StoreLauncher.buildIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}

	/**
	 * Hold the WebView's geolocation request across the asynchronous permission request;
	 * onRequestPermissionsResult answers it and clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Supplies storage-quota and geolocation decisions to the WebView.
	 */
	final class ArchiveChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota (String url, String dbName, long quota, long quotaVal, long datatypes, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the fourth argument: 1,048,576 becomes 2,097,152.
			quotaUpdater.updateQuota(quotaVal * 2);
		}

		/**
		 * Must match the literal 1 that onRequestPermissionsResult tests.
		 */
		private static final int REQUEST_GEOLOCATION = 1;

		@Override
		public void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback)
		{
			if (!geolocationEnabled)
			{
				// The final false stops the WebView from remembering the answer, so the origin is
				// asked again next time.
				callback.invoke(origin, false, false);
				return;
			}
			// Permission is answered at once only when both fine and coarse location are already
			// granted.
			if (ContextCompat.checkSelfPermission(Htmlarchive_1591387240_a85f8671c7.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Htmlarchive_1591387240_a85f8671c7.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
				return;
			}
			
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
			
			String rationale = getString(R.string.location_permission_request);

			boolean showRationale = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1591387240_a85f8671c7.this, Manifest.permission.ACCESS_FINE_LOCATION))
			{
				showRationale = true;
			}
			else if (ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1591387240_a85f8671c7.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				showRationale = true;
			}
			
			// With no rationale due, the system dialog is requested directly; otherwise the dialog
			// below asks first, and only its OK button requests the permissions.
			if (!showRationale)
			{
				// Only show rationale if the system is going to
				ActivityCompat.requestPermissions(Htmlarchive_1591387240_a85f8671c7.this, locationPermissions, REQUEST_GEOLOCATION);
				return;
			}

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// If user consents we prompt for permission.
							ActivityCompat.requestPermissions(Htmlarchive_1591387240_a85f8671c7.this, locationPermissions, REQUEST_GEOLOCATION);
							break;
	
						case DialogInterface.BUTTON_NEGATIVE:
							// If user does not consent we notify the callback
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(Htmlarchive_1591387240_a85f8671c7.this);
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Dismissing the dialog denies the origin, the same as the Cancel button.
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
			};
			builder
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create()
				.show();
		}
	}

	@Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The menu may be created after a load has begun, so loading decides whether the item
        // starts out expanded.
        refreshItem = (MenuItem)menu.findItem(R.id.refresh);
		if (loading)
		{
			updateRefreshItem();
		}
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		// Back steps through WebView history first and leaves the activity only when there is
		// none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
		{
		    webView.goBack();
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case R.id.refresh:
			{
				if (webView != null)
				{
					// Loads failedUrl rather than calling reload() once any page has started, so
					// refreshing after the blank placeholder returns to the real page instead of
					// reloading about:blank.
					if (failedUrl != null)
					{
						webView.loadUrl(failedUrl);
					}
					else
					{
						webView.reload();
					}
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause ()
	{
		super.onPause();
		// Pauses the WebView after super, then stops cookie syncing; resumed is cleared last.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		// 1 is REQUEST_GEOLOCATION; other codes, or a result with no pending request, go to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
		{
			boolean granted = false;
			// Granted only when the array is non-empty and every entry is granted: [GRANTED,
			// DENIED] gives false, and an empty array gives false.
			if (grantResults.length > 0)
			{
				granted = true;
				for(int grantResult : grantResults)
				{
					if (grantResult != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume ()
	{
		super.onResume();

		invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
		
		resumed = true;
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Writes the WebView's back/forward history into the bundle that onCreate later hands
			// to restoreState.
			webView.saveState(outState);
		}
    }

	@Override
	public void onStart ()
	{
	    super.onStart();
	}

	@Override
	public void onStop ()
	{
	    super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Destroyed before super.onDestroy and then nulled, so any late call skips it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	private int savedIndex = -1;
	/**
	 * The default true sends every URL that UriChecks.opensInWebView rejects to another app.
	 */
	private boolean handleUrlsInternally = true;
	/**
	 * Set by the page client and read by the options menu.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
}

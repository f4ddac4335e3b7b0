/*
 * Drives the WebView screens under Robolectric. Each test builds a screen, reaches its
 * WebViewClient through the shadow of webView1 and calls the client's callbacks directly with
 * crafted URLs. It then checks where the link went: kept in the WebView (shouldOverrideUrlLoading
 * gives false), sent as an intent to another screen or app (true plus a started intent), or
 * answered with a toast. getNextStartedActivity takes each started intent off the shadow's queue,
 * so a later null means nothing else was started.
 */
package com.mivorio.dev403604.app370661;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * The shadow exposes the last URL the WebView was told to load and the WebViewClient the
     * screen installed.
     */
    private static ShadowWebView webOf(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1));
    }

    private static WebViewClient clientOf(Activity activity) {
        return webOf(activity).getWebViewClient();
    }

    @Test
    public void drawerEntryOpensThatScreen() throws Exception {
        Activity activity = StartAppTest.startLauncher();
        ListView drawer = activity.findViewById(R.id.nav_list);
        String title = activity.getString(R.string.Website771012_activity_title);
        int position = 0;
        while (!title.equals(drawer.getItemAtPosition(position))) {
            position++;
        }
        // The item click goes to the list's click listener, here with a null view and the position
        // as id.
        drawer.performItemClick(null, position, position);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Website771012.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes Android bring back a copy of the screen already on the
        // back stack and close those above it, instead of stacking a new one.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private static final Class<?>[] SCREENS = {Htmlarchive_1585289214_e7a70b325c.class,
            Htmlarchive_1585574104_c836587a22.class, Htmlarchive_1591387240_a85f8671c7.class, Website771012.class,
            Website_1585465643_c6701354f2.class};

    @Test
    public void eachWebScreenLoadsItsStartPage() {
        // These are paired with SCREENS by index, so a screen added there needs its start-page
        // string here in the same place.
        int[] urls = {R.string.Htmlarchive_1585289214_e7a70b325c_webview_content,
                R.string.Htmlarchive_1585574104_c836587a22_webview_content,
                R.string.Htmlarchive_1591387240_a85f8671c7_webview_content,
                R.string.Website771012_webview_content, R.string.Website_1585465643_c6701354f2_webview_content};
        for (int i = 0; i < SCREENS.length; i++) {
            Activity activity = Robolectric.buildActivity(SCREENS[i].asSubclass(Activity.class)).setup().get();
            assertEquals(activity.getString(urls[i]), webOf(activity).getLastLoadedUrl());
            assertTrue(((WebView) activity.findViewById(R.id.webView1)).getSettings().getJavaScriptEnabled());
        }
    }

    /**
     * Returning true from onRenderProcessGone tells Android that the app handled the lost
     * renderer, so the process is not killed. The test then presses back and tears the screen
     * down, and it passes as long as none of this throws.
     */
    @Test
    public void backAfterThePageRendererDiedLeavesTheScreenWhole() {
        for (Class<?> screen : SCREENS) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
            Activity activity = controller.get();
            assertTrue(clientOf(activity).onRenderProcessGone((WebView) activity.findViewById(R.id.webView1), null));
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void archiveLinksBetweenItsTwoPagesInTheWebView() throws Exception {
        Activity activity = Robolectric.buildActivity(Htmlarchive_1585289214_e7a70b325c.class).setup().get();
        String folder = "Htmlarchive_1585289214_e7a70b325c/";
        // A Scanner with the \A delimiter reads the whole asset as one token, which shows that
        // index.html links to page2.html by a relative path.
        try (InputStream index = activity.getAssets().open(folder + "index.html")) {
            assertTrue(new Scanner(index).useDelimiter("\\A").next().contains("href=\"page2.html\""));
        }
        // The stream is opened only to prove that the asset exists and is closed at once.
        activity.getAssets().open(folder + "page2.html").close();

        WebView view = activity.findViewById(R.id.webView1);
        // false lets the WebView load the page itself, so no intent may have been started.
        assertFalse(clientOf(activity).shouldOverrideUrlLoading(view, "file:///android_asset/" + folder + "page2.html"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void appLinkOpensTheScreenAndPageItNames() throws Exception {
        Activity archive = Robolectric.buildActivity(Htmlarchive_1585289214_e7a70b325c.class).setup().get();
        shadowOf(archive.getApplication()).checkActivities(true); // an undeclared screen throws, as on a device
        // An app link names the target screen class as its host, and a page inside that screen's
        // asset folder as its path.
        String link = "mivorio://Htmlarchive_1585574104_c836587a22/page2.html";
        try (InputStream index = archive.getAssets().open("Htmlarchive_1585289214_e7a70b325c/index.html")) {
            assertTrue(new Scanner(index).useDelimiter("\\A").next().contains("href=\"" + link + "\""));
        }
        WebView view = archive.findViewById(R.id.webView1);
        assertTrue(clientOf(archive).shouldOverrideUrlLoading(view, link));
        Intent started = shadowOf(archive).getNextStartedActivity();
        // Building the named screen with the started intent shows that it opens the linked page
        // rather than its start page.
        Activity second = Robolectric.buildActivity(Htmlarchive_1585574104_c836587a22.class, started).setup().get();
        assertEquals("file:///android_asset/Htmlarchive_1585574104_c836587a22/page2.html", webOf(second).getLastLoadedUrl());

        // a link without a screen, or naming an undeclared one, shows the toast
        for (String bad : new String[] {"mivorio:page2.html", "mivorio://MivorioActivity/x.html",
                "mivorio://NoSuchScreen/x.html"}) {
            // Claiming the link keeps the WebView from loading a mivorio: URL itself, and the
            // failure shows only as the toast.
            assertTrue(clientOf(archive).shouldOverrideUrlLoading(view, bad));
            assertNull(shadowOf(archive).getNextStartedActivity());
            assertEquals(archive.getString(R.string.failed_to_open_url, bad), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void linksForOtherAppsLeaveTheWebView() {
        Activity archive = Robolectric.buildActivity(Htmlarchive_1585289214_e7a70b325c.class).setup().get();
        WebView view = archive.findViewById(R.id.webView1);
        assertTrue(clientOf(archive).shouldOverrideUrlLoading(view, "tel://555 12"));
        Intent dial = shadowOf(archive).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:55512", dial.getDataString());
        // an archive hands links that a WebView cannot show to another app
        assertTrue(clientOf(archive).shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;end"));
        assertEquals("zxing://scan/", shadowOf(archive).getNextStartedActivity().getDataString());

        // a website keeps web links in its WebView and sends sms links to the messaging app
        Activity website = Robolectric.buildActivity(Website771012.class).setup().get();
        view = website.findViewById(R.id.webView1);
        assertFalse(clientOf(website).shouldOverrideUrlLoading(view, "https://example.com/x"));
        // The body query parameter of an smsto link travels as the sms_body extra of an
        // ACTION_SENDTO intent.
        assertTrue(clientOf(website).shouldOverrideUrlLoading(view, "smsto:555?body=hi"));
        Intent sms = shadowOf(website).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("hi", sms.getStringExtra("sms_body"));
    }

    @Test
    public void failedLoadOffersRetry() {
        Activity activity = Robolectric.buildActivity(Website_1585465643_c6701354f2.class).setup().get();
        WebView view = activity.findViewById(R.id.webView1);
        String url = activity.getString(R.string.Website_1585465643_c6701354f2_webview_content);
        // The calls come in the WebView's order: the page starts, then its host lookup fails.
        clientOf(activity).onPageStarted(view, url, null);
        clientOf(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        assertEquals("about:blank", webOf(activity).getLastLoadedUrl());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the button click posted, after which the
        // failed URL must be loading again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, webOf(activity).getLastLoadedUrl());
    }
}

/*
 * Checks single rules of the app shell under Robolectric, with each test standing alone. Static
 * helpers such as the licence check, link routing and intent-link rewriting are called directly
 * with hand-made values. Screen behaviour is checked by building an activity through setup() and
 * then driving it.
 */
package com.mivorio.dev403604.app370661;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

    @Test
    public void licenceGatePassesOnlyWhenNoLicensingIsConfigured() {
        // The second argument names the licensing mode: "none" passes with nothing to check
        // against, while "play" fails with the same null input.
        MivorioActivity.LicenseChecker checker = new MivorioActivity.LicenseChecker();
        assertTrue(checker.check(null, "none"));
        assertFalse(checker.check(null, "play"));
    }

    @Test
    public void linksThatStayInTheWebViewInExternalMode() {
        assertTrue(UriChecks.opensInWebView(Uri.parse("file:///android_asset/Htmlarchive_1/page2.html")));
        assertTrue(UriChecks.opensInWebView(Uri.parse("https://example.com/")));
        assertFalse(UriChecks.opensInWebView(Uri.parse("file:///sdcard/secret.html")));
        assertFalse(UriChecks.opensInWebView(Uri.parse("whatsapp://send?text=x")));
    }

    @Test
    public void intentLinkPrefersItsBrowserFallback() throws Exception {
        // The fallback is percent-encoded inside the intent URI and must come back decoded; a
        // mailto URI, which is no intent link, comes back unchanged.
        Uri uri = Uri.parse("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fz;end");
        assertEquals("https://example.com/z", UriRewriter.toExternalUri(uri).toString());
        assertEquals("mailto:a@example.com", UriRewriter.toExternalUri(Uri.parse("mailto:a@example.com")).toString());
    }

    @Test
    public void drawerEntryThatCannotBeOpenedShowsAToast() {
        // An entry name that matches no screen cannot be opened, so the toast must name it.
        MivorioActivity activity = Robolectric.buildActivity(Htmlarchive_1585574104_c836587a22.class).setup().get();
        activity.openEntry("NoSuchScreen");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("NoSuchScreen"));
    }

    @Test
    public void backWithTheDrawerOpenStaysOnTheScreen() {
        MivorioActivity activity = Robolectric.buildActivity(Website771012.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false skips the animation, so the drawer is already open when back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void requestCodesSurviveTheScreenStopping() {
        ActivityController<Website771012> controller = Robolectric.buildActivity(Website771012.class).setup();
        // The code is drawn after setup; pause then stop follows the real lifecycle order, after
        // which the code must be stored under last_request_code.
        int code = RequestCodes.nextCode();
        controller.pause().stop();
        assertEquals(code, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("last_request_code", 0));
    }
}

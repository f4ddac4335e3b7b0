/*
 * Drives MivorioActivity.openEntry with launcher entries and checks which intent it starts or
 * which toast it shows. The tests expect the following: Pdf entries copy their file into the files
 * directory and open it through a content URI with read access, falling back to a fixed reader
 * package and then to a dialog offering that reader from the store. Website entries open their
 * URL, and Googleplay entries open the app's page in whichever store installed it. install
 * registers fake activities in the shadow package manager so that intent resolution finds a viewer
 * or browser.
 */
package com.mivorio.dev403604.app370661;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;

/**
 * The drawer's launcher items (Pdf*, Website*, Googleplay*) and the StoreLauncher rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchersTest {

    /**
     * A new launcher activity, started by setUp before each test.
     */
    private MivorioActivity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots in a static cache; every test has its own files dir
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // startLauncher returns the launcher activity, which is cast to MivorioActivity to reach
        // openEntry.
        activity = (MivorioActivity) StartAppTest.startLauncher();
    }

    /** An installed app whose activity views what the filter names. */
    private void install(String pkg, IntentFilter filter) {
        // The fake activity is named after the package plus ".View". The filter is given VIEW and
        // DEFAULT because implicit startActivity intents carry CATEGORY_DEFAULT and match only
        // filters that list it.
        ComponentName component = new ComponentName(pkg, pkg + ".View");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(component);
        filter.addAction(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
     * next started intent.
     */
    private String nextStartedUri() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void pdfItemOpensItsCopiedFileInTheViewer() throws Exception {
        IntentFilter pdf = new IntentFilter();
        pdf.addDataType("application/pdf");
        install("org.example.viewer", pdf);

        activity.openEntry("Pdf68025");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
        // The copied file keeps the entry's name plus ".pdf". The read-grant flag is what lets the
        // viewer open the content URI.
        assertEquals("content://com.mivorio.dev403604.app370661/files/Pdf68025.pdf", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The copy must exist in the files directory and hold data.
        assertTrue(new File(activity.getFilesDir(), "Pdf68025.pdf").length() > 0);
    }

    @Test
    public void pdfItemOpensInAdobeReaderWithReadAccessWhenNoViewerIsListed() {
        // Robolectric does not check the package, as a device where Adobe Reader is hidden from the query
        activity.openEntry("Pdf68025");

        // With no viewer resolved, the intent is aimed at the reader's package directly, still
        // with the content URI and the read grant.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.adobe.reader", started.getPackage());
        assertEquals("content://com.mivorio.dev403604.app370661/files/Pdf68025.pdf", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void pdfItemWithoutViewerOffersAdobeReaderFromTheStoreOrItsWebPage() {
        // With activity checks on, startActivity fails for any intent that nothing resolves, so
        // only the installed https browser can receive one.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntentFilter web = new IntentFilter();
        web.addDataScheme("https");
        install("org.example.browser", web);

        // no viewer and no Adobe Reader: the dialog offers the store; Play is not there, its web page is
        activity.openEntry("Pdf_1591099056_5b737c75d1");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Adobe Reader", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        // Clicking the positive button and idling the looper runs the button's action.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The store app is absent, so the store's web page opens in the browser.
        assertEquals("https://play.google.com/store/apps/details?id=com.adobe.reader", nextStartedUri());
    }

    @Test
    public void websiteItemOpensItsUrl() {
        activity.openEntry("Website761240");
        assertEquals("https://example.com/website761240/", nextStartedUri());
    }

    @Test
    public void googleplayItemOpensThePageInTheStoreThatInstalledTheApp() {
        // With no installer recorded, the market scheme is used. An installer package set on the
        // package manager switches the link to that store's own scheme.
        String pkg = activity.getPackageName();
        activity.openEntry("Googleplay_1590725321_0336a9da88");
        assertEquals("market://details?id=" + pkg, nextStartedUri());

        activity.getPackageManager().setInstallerPackageName(pkg, "com.amazon.venezia");
        activity.openEntry("Googleplay_1590725321_0336a9da88");
        assertEquals("amzn://apps/android?p=" + pkg, nextStartedUri());

        activity.getPackageManager().setInstallerPackageName(pkg, "com.sec.android.app.samsungapps");
        activity.openEntry("Googleplay_1591189788_1a54a7cc7b");
        assertEquals("samsungapps://ProductDetail/" + pkg, nextStartedUri());
    }

    @Test
    public void itemWithNothingToOpenItSaysSo() {
        // With activity checks on and nothing installed, neither entry starts an activity. Each
        // shows its own "not found" toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.openEntry("Googleplay_1590725321_0336a9da88");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.market_not_installed), ShadowToast.getTextOfLatestToast());

        activity.openEntry("Website761240");
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyAppDetailsSublinksHaveAmazonAndSamsungLinks() {
        // A details?id= sublink becomes the android?p= form. Any other sublink gives an empty
        // string, and resolveAlternateStoreLink returns null for it.
        assertEquals("android?p=com.example.app", StoreLauncher.extractAmazonAsin("details?id=com.example.app&hl=en"));
        assertEquals("", StoreLauncher.extractAmazonAsin("developer?id=Example"));
        assertNull(StoreLauncher.resolveAlternateStoreLink(activity, "developer?id=Example"));
    }
}

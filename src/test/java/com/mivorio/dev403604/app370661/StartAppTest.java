/*
 * Starts the app the way a launcher does and checks its first screen. startLauncher asks the
 * package manager for this package's MAIN/LAUNCHER activity, loads that class by name and builds
 * it with the same intent. The test therefore follows whatever the manifest declares, and
 * WebScreensTest reuses it. The screen's class, title and drawer entries are printed before any
 * assertion, so they appear even when one fails.
 */
package com.mivorio.dev403604.app370661;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The app's start: the manifest's LAUNCHER activity, opened as the launcher opens it. It prints the
 * screen's title and its drawer entries (the README's start command runs this test alone).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    static Activity startLauncher() throws ClassNotFoundException {
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher activity is expected, so the pick is never ambiguous.
        assertEquals(1, found.size());
        Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setClassName makes the intent explicit, so the built activity receives the launcher
        // intent with its component filled in.
        return Robolectric.buildActivity(cls, main.setClassName(main.getPackage(), cls.getName())).setup().get();
    }

    @Test
    public void launcherShowsBundledArchiveWithDrawer() throws Exception {
        Activity activity = startLauncher();
        ListView drawer = activity.findViewById(R.id.nav_list);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("  drawer: " + drawer.getItemAtPosition(i));
        }

        assertEquals(Htmlarchive_1585289214_e7a70b325c.class, activity.getClass());
        assertEquals(activity.getString(R.string.Htmlarchive_1585289214_e7a70b325c_activity_title), activity.getTitle());
        WebView webView = activity.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Htmlarchive_1585289214_e7a70b325c/index.html",
                shadowOf(webView).getLastLoadedUrl());
        assertTrue(drawer.getCount() >= 5);
        // The screen opened at start is the first drawer entry, and that entry shows as checked.
        assertEquals(0, drawer.getCheckedItemPosition());
        // The drawer follows the order of activity_000_classes, so Website771012's index there is
        // its drawer position, and that entry is labelled with its title.
        int website = Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf("Website771012");
        assertEquals(activity.getString(R.string.Website771012_activity_title), drawer.getItemAtPosition(website));
        assertFalse(activity.isFinishing());
    }
}

/*
 * Application subclass that installs MultiDex, keeps a static app Context, and counts started
 * activities to report foreground and background switches to a static listener. It also runs
 * startup and ad initialization in onCreate. Its nested ConsentListener reacts to consent form
 * events and records in personalizedAds whether personalized ads were chosen.
 */
package com.mivorio.dev403604.app370661;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class MivorioApplication extends AirBopApplication {
    final private String defaultValue = "null";

    /**
     * This stays null until onCreate assigns it, so getAppContext() returns null if called
     * earlier.
     */
    static private Context appContext;
    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }
    /**
     * While this is null, foreground changes are dropped, and they are not replayed when a
     * listener is set later.
     */
    public static ForegroundListener foregroundListener;

    private static Resources resources;

    public int startedActivityCount = 0;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The background case passes the stored app context to AdSessionManager, so it depends on
     * onCreate having run.
     */
    static void onAppForegroundChanged(boolean isForeground) {
        if (isForeground) {
            AdSessionManager.onForeground();
        } else {
            AdSessionManager.onBackground(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can be loaded.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Counts started activities to detect when the app enters or leaves the foreground.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Only the 0-to-1 and 1-to-0 transitions notify the listener. Moving from activity
                // A to B starts B (count 2) before A stops (count 1), so in-app navigation does
                // not report background.
                startedActivityCount++;
                if (startedActivityCount == 1 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
        });

        resources = getResources();
        appContext = getApplicationContext();

        StartupInitializer.initialize();

        AdLoader.initialize();

    }

    /**
     * This defaults to false and becomes true only when a(ConsentStatus) receives PERSONALIZED.
     * Every other status, and b(), set it to false.
     */
    boolean personalizedAds;
    ConsentForm consentForm;

    static final class ConsentListener extends ConsentFormListener {
        final MivorioApplication application;

        ConsentListener(MivorioApplication mivorioApplication) {
            this.application = mivorioApplication;
        }

        @Override
        public final void a() {
            ConsentForm form = this.application.consentForm;
            // The dialog is shown only for a loaded form. Otherwise form.listener.b() is called
            // instead, the same call made below when show() leaves the dialog hidden.
            if (form.loadState != ConsentForm.LoadState.LOADED || ConsentInformation.a(form.context).b()) {
                form.listener.b();
                return;
            }
            // The window is stretched to fill the screen with a transparent background, so only
            // the form's own content is drawn over the activity.
            form.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            form.dialog.setOnShowListener(new ConsentForm$3(form));
            form.dialog.show();
            if (!form.dialog.isShowing()) {
                form.listener.b();
            }
        }

        @Override
        public final void a(ConsentStatus consentStatus) {
            if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                this.application.personalizedAds = true;
                return;
            }
            this.application.personalizedAds = false;
        }

        @Override
        public final void b() {
            this.application.personalizedAds = false;
        }
    }
}

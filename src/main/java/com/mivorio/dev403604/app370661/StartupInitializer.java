/*
 * Runs the app-start steps in order: loads the request codes into the application, installs a
 * foreground listener that forwards each change to MivorioApplication.onAppForegroundChanged, then
 * creates the consent form and starts loading it.
 */
package com.mivorio.dev403604.app370661;

import com.google.ads.consent.ConsentForm;

/**
 * One-time app-start work, run from MivorioApplication.onCreate once the app context is set.
 */
public final class StartupInitializer {

    private StartupInitializer() {
    }

    public static void initialize() {
        // The cast fails unless getAppContext already returns the MivorioApplication instance.
        MivorioApplication application = (MivorioApplication) MivorioApplication.getAppContext();
        RequestCodes.loadCode(application);
        MivorioApplication.foregroundListener = new MivorioApplication.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean isForeground) {
                MivorioApplication.onAppForegroundChanged(isForeground);
            }
        };
        application.consentForm = new ConsentForm(application, new MivorioApplication.ConsentListener(application));
        application.consentForm.load();
    }
}

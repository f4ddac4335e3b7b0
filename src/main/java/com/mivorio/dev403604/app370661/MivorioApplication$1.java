package com.mivorio.dev403604.app370661;

import android.graphics.drawable.ColorDrawable;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Consent form listener that shows the loaded form and records in personalizedAds whether the user
 * chose personalized ads.
 */
final class MivorioApplication$1
extends ConsentFormListener {
    final /* synthetic */ MivorioApplication application;

    MivorioApplication$1(MivorioApplication mivorioApplication) {
        this.application = mivorioApplication;
    }

    @Override
    public final void a() {
        ConsentForm form = this.application.consentForm;
        // If the form is not loaded or the consent check returns true, the form is not shown and
        // form.listener.b() runs instead.
        if (form.loadState != ConsentForm.LoadState.LOADED || ConsentInformation.a(form.context).b()) {
            form.listener.b();
            return;
        }
        // -1 is MATCH_PARENT for both dimensions, and ColorDrawable(0) is transparent.
        form.dialog.getWindow().setLayout(-1, -1);
        form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        form.dialog.setOnShowListener(new ConsentForm$3(form));
        form.dialog.show();
        // show() may not display the dialog, so the same fallback applies.
        if (!form.dialog.isShowing()) {
            form.listener.b();
        }
    }

    @Override
    public final void a(ConsentStatus consentStatus) {
        MivorioApplication mivorioApplication;
        // Every status other than PERSONALIZED turns personalized ads off.
        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
            mivorioApplication = this.application;
            boolean personalized = true;
            mivorioApplication.personalizedAds = personalized;
            return;
        }
        mivorioApplication = this.application;
        boolean personalized = false;
        mivorioApplication.personalizedAds = personalized;
    }

    @Override
    public final void b() {
        this.application.personalizedAds = false;
    }
}

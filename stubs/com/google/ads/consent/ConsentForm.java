// Stand-in for the consent SDK's consent form (not served by any registry). There is no consent
// server to load the form from, so load() always answers with the listener's error callback b(),
// and ads stay non-personalised.
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;

public class ConsentForm {
    public enum LoadState {
        NOT_READY, LOADED
    }

    public LoadState loadState = LoadState.NOT_READY;
    public final Context context;
    public final ConsentFormListener listener;
    public Dialog dialog;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void load() {
        listener.b();
    }
}

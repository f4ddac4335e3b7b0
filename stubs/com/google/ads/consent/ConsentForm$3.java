// Stand-in for the consent SDK's show listener of the form dialog (not served by any registry),
// under the name MivorioApplication.ConsentListener uses. The stand-in form never shows a dialog.
package com.google.ads.consent;

import android.content.DialogInterface;

public class ConsentForm$3 implements DialogInterface.OnShowListener {
    public ConsentForm$3(ConsentForm form) {
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }
}

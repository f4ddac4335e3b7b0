/*
 * Opens the URL held in this item's string resource through StoreLauncher.openUrl, and does
 * nothing when that resource is empty.
 */
package com.mivorio.dev403604.app370661;

import android.content.Context;

public class Website_1585238275_b33ea925d0 {

    public void runIntent(Context context) {
        String address = context.getApplicationContext().getResources().getString(R.string.Website_1585238275_b33ea925d0_webview_content);
        if ((address != null) && !address.equals("")) {
            StoreLauncher.openUrl(context, address);
        }
    }

}

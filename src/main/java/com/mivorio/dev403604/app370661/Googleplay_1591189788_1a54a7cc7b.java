/*
 * Builds a store link from its own string resource, using the Amazon, alternate-store or Play
 * branch that StoreLauncher selects. In every branch the launch goes through
 * StoreLauncher.openStore with a primary URI and a browser fallback.
 */
package com.mivorio.dev403604.app370661;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1591189788_1a54a7cc7b {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1591189788_1a54a7cc7b_sublink);
        if (StoreLauncher.isAmazonStore()) {
            String asinLookup = StoreLauncher.extractAmazonAsin(sublink);
            // Without an ASIN there is no Amazon target, so the user sees a toast.
            if (asinLookup.length() > 0) {
                StoreLauncher.openStore(context, "amzn://apps/" + asinLookup, "http://www.amazon.com/gp/mas/dl/" + asinLookup);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLauncher.isSamsungStore()) {
            String result = StoreLauncher.resolveAlternateStoreLink(context, sublink);
            // An unresolved link ends the call silently.
            if (result != null && !result.equals("")) {
                StoreLauncher.openStore(context, result, result);
            }
        } else {
            String fullUrl = "market://" + sublink;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?") || sublink.startsWith("dev?")) {
                String fallback = "http://play.google.com/store/apps/";
                if (sublink.startsWith("dev?")) {
                    fallback = "https://play.google.com/store/apps/";
                }
                StoreLauncher.openStore(context, fullUrl, fallback + sublink);
            } else {
                StoreLauncher.openStore(context, fullUrl, "http://play.google.com/store/" + sublink);
            }
        }
    }
}

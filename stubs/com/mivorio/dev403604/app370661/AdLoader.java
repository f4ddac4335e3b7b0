// Stand-in for the ads SDK glue, which no registry serves: no ad is ever loaded, and the ad slot
// of a screen is hidden.
package com.mivorio.dev403604.app370661;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev403604.app370661.ads.AdIds;

public final class AdLoader {

    private AdLoader() {
    }

    public static void initialize() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        loadAd(activity, container, AdIds.Placement.CONTENT, false);
    }

    public static void loadAd(Activity activity, LinearLayout container, AdIds.Placement placement,
                              boolean suppressAdMob) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void reset() {
    }
}

// Stand-in for the ads SDK's session pacing, which no registry serves: it keeps no ad state.
package com.mivorio.dev403604.app370661;

import android.content.Context;

public final class AdSessionManager {

    private AdSessionManager() {
    }

    public static void onForeground() {
    }

    public static void onBackground(Context context) {
    }
}

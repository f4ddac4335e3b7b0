package com.mivorio.dev403604.app370661;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Static helpers for screen intents and the activity theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * An intent to a top-level screen that brings an existing instance to the front.
     */
    public static Intent createIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * The title that a screen shows (what setActivityTitle set), or else the app's label.
     */
    public static String getTitle(Context context, int themeId) {
        if (context instanceof Activity && ((Activity) context).getTitle() != null) {
            return ((Activity) context).getTitle().toString();
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The theme resource id of the activity, or 0 when it cannot be read.
     */
    public static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager()
                    .getActivityInfo(new ComponentName(activity, activity.getClass()), 0)
                    .getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}

package com.mivorio.dev403604.app370661;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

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

    /**
     * The colour a theme attribute resolves to, or 0.
     */
    public static int getColorAttr(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    /**
     * The resource (a style, for instance) a theme attribute names, or 0.
     */
    public static int getResourceIdAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}

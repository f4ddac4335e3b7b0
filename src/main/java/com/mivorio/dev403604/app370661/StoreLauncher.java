package com.mivorio.dev403604.app370661;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens links in other apps: plain URLs, the app's own links, sms links and store pages. The store is
 * the one that installed this app: Amazon Appstore, Samsung Galaxy Store, else Google Play.
 */
public final class StoreLauncher {

    private StoreLauncher() {
    }

    /**
     * Shows the URL in the app that views it; throws ActivityNotFoundException when there is none.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens a link mivorio://<Class>/<page>: that screen of this app starts on the page; false when
     * the link has no host or the host names no declared Activity of the app.
     */
    public static boolean openAppLink(Context context, Uri uri) {
        if (uri.getHost() == null) {
            return false;
        }
        try {
            Class<?> cls = Class.forName(MivorioActivity.resolveClassName(uri.getHost()));
            if (!Activity.class.isAssignableFrom(cls)) {
                return false;
            }
            context.startActivity(ThemeUtils.createIntent(context, cls)
                    .putExtra("com.mivorio.dev403604.app370661.NAVIGATION_PAGE", uri.getPath()));
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The intent for an sms: or smsto: link; a "body" query parameter becomes the message text.
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        Intent intent = new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
        String text = uri.getSchemeSpecificPart();
        int at = text.indexOf("?body=");
        if (at >= 0) {
            intent.putExtra("sms_body", text.substring(at + "?body=".length()));
        }
        return intent;
    }

    private static String installerPackage() {
        Context context = MivorioApplication.getAppContext();
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static boolean isAmazonStore() {
        return "com.amazon.venezia".equals(installerPackage());
    }

    public static boolean isSamsungStore() {
        return "com.sec.android.app.samsungapps".equals(installerPackage());
    }

    /**
     * The Galaxy Store page of a package.
     */
    public static String getSamsungStoreUri(String packageName) {
        return "samsungapps://ProductDetail/" + packageName;
    }

    /**
     * Opens the store link, else the web page; when neither opens, a toast says so. Never throws.
     */
    public static void openStore(Context context, String storeUri, String webUrl) {
        try {
            openUrl(context, storeUri);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, webUrl);
            } catch (ActivityNotFoundException e1) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The Amazon link part for a Play sublink: "details?id=pkg" gives "android?p=pkg"; any other
     * sublink gives "" (no Amazon counterpart).
     */
    public static String extractAmazonAsin(String sublink) {
        String id = playPackage(sublink);
        return id == null ? "" : "android?p=" + id;
    }

    /**
     * The Galaxy Store link for a Play sublink "details?id=pkg"; null for any other sublink.
     */
    public static String resolveAlternateStoreLink(Context context, String sublink) {
        String id = playPackage(sublink);
        return id == null ? null : getSamsungStoreUri(id);
    }

    private static String playPackage(String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        return "details".equals(uri.getHost()) ? uri.getQueryParameter("id") : null;
    }
}

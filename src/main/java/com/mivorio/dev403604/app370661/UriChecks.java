package com.mivorio.dev403604.app370661;

import android.net.Uri;

/**
 * Tests and display forms of the links that the web screens handle.
 */
public final class UriChecks {

    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriChecks() {
    }

    /**
     * True for the app's own mivorio: links.
     */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * The link as text for a message.
     */
    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    /**
     * Shortens long text with an ellipsis.
     */
    public static String formatForDisplay(String text) {
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /**
     * tel: link for ACTION_DIAL, without slashes and spaces ("tel://555 12" gives "tel:55512").
     */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        return Uri.parse("tel:" + number.replace("/", "").replace(" ", ""));
    }

    /**
     * In external-links mode, whether the WebView itself loads the link: web pages, the bundled
     * pages of an archive and the WebView's own schemes.
     */
    public static boolean opensInWebView(Uri uri) {
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            return uri.toString().startsWith("file:///android_asset/");
        }
        return "http".equals(scheme) || "https".equals(scheme) || "about".equals(scheme)
                || "data".equals(scheme) || "javascript".equals(scheme);
    }
}

package com.mivorio.dev403604.app370661;

import android.net.Uri;

/**
 * Rewrites of links before they are handed to another app.
 */
public final class UriRewriter {

    private UriRewriter() {
    }

    /**
     * Last rewrite before DIAL, VIEW or SMS; the code names the link's kind. No rewrite is
     * configured, so the link is returned as it is.
     */
    public static Uri rewrite(Uri uri, int code) {
        return uri;
    }

    /**
     * An intent: link ("intent://host/path#Intent;scheme=x;...;end") becomes its browser fallback
     * URL, or the same link under its own scheme; other links are returned as they are.
     */
    public static Uri toExternalUri(Uri uri) {
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        String text = uri.toString();
        int hash = text.indexOf("#Intent;");
        String target = hash < 0 ? text.substring("intent:".length()) : text.substring("intent:".length(), hash);
        String scheme = "http";
        if (hash >= 0) {
            for (String part : text.substring(hash + "#Intent;".length()).split(";")) {
                if (part.startsWith("S.browser_fallback_url=")) {
                    return Uri.parse(Uri.decode(part.substring("S.browser_fallback_url=".length())));
                }
                if (part.startsWith("scheme=")) {
                    scheme = part.substring("scheme=".length());
                }
            }
        }
        return Uri.parse(scheme + ":" + target);
    }
}

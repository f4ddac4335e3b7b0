package com.mivorio.dev403604.app370661;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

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
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        String fallback = intent.getStringExtra("browser_fallback_url");
        return fallback != null ? Uri.parse(fallback) : intent.getData();
    }
}

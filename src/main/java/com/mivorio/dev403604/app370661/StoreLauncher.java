package com.mivorio.dev403604.app370661;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in other apps: plain URLs, the app's own links and sms links.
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
     * Opens a mivorio: link in the app that handles it; false when none does.
     */
    public static boolean openAppLink(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The intent for an sms: or smsto: link; a "body" query parameter becomes the message text.
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        Intent intent = new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
        String text = uri.getSchemeSpecificPart();
        int at = text == null ? -1 : text.indexOf("?body=");
        if (at >= 0) {
            intent.putExtra("sms_body", text.substring(at + "?body=".length()));
        }
        return intent;
    }
}

/*
 * Opens the URL stored in a string resource through StoreLauncher, and does nothing when that
 * string is empty.
 */
package com.mivorio.dev403604.app370661;

import android.content.Context;

public class Website761240 {
        public void runIntent(Context ctx) {
            String content = ctx.getApplicationContext().getResources().getString(R.string.Website761240_webview_content);
            if(content != null && !content.equals("")) {
                StoreLauncher.openUrl(ctx, content);
            }
        }
    }

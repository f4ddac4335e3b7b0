package com.mivorio.dev403604.app370661;

import android.content.Context;
import android.content.Intent;

/**
 * Starts screens; throws ActivityNotFoundException when none handles the intent.
 */
public final class IntentLauncher {

    private IntentLauncher() {
    }

    public static void launch(Context context, Intent intent) {
        context.startActivity(intent);
    }
}

/*
 * Runnable that removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * track info could not be fetched.
 */
package com.mivorio.dev403604.app370661;

import android.widget.Toast;

final class Audio600208$19
implements Runnable {
    final /* synthetic */ Audio600208 activity;

    Audio600208$19(Audio600208 audio600208) {
        this.activity = audio600208;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}

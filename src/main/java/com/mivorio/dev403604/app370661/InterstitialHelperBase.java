/*
 * Listens for playback-state broadcasts and, when captureOnPause is set, stores the current item
 * from the next Paused broadcast. The static fields are shared by every user of the class.
 */
package com.mivorio.dev403604.app370661;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase  {
	static android.support.v4.content.LocalBroadcastManager broadcastManager;
	static AudioServiceReceiver audioReceiver;
	static boolean captureOnPause;
	static AudioItem currentItem;

    public static class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.mivorio.dev403604.app370661.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.STATE");
					// The state extra must name a PlaybackState constant; valueOf throws for null
					// or an unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Paused:
						if (captureOnPause) {
							currentItem = intent.getParcelableExtra("com.mivorio.dev403604.app370661.extra.CURRENT_ITEM");
							// Clearing the flag makes the capture happen once until captureOnPause
							// is set again.
							captureOnPause = false;
						}
						break;
					default:
						break;
					}
				}
			}
		}

    }

}

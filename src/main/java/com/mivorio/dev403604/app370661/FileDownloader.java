package com.mivorio.dev403604.app370661;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Downloads a track into the audio cache (FROM_URI to TO_PATH) and reports by local broadcast.
 * Only the class exists so far: AudioCacheService names it, and nothing starts it while the
 * cache is off (player type 0); the download cache is the next step.
 */
public class FileDownloader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

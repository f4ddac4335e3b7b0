package com.mivorio.dev403604.app370661;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService holds under FILENAME to that file, in the
 * foreground, and reports by local broadcast: SAVED or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String P = "com.mivorio.dev403604.app370661.";
    private final int notificationId;

    public AudioCacheSaver() {
        this(R.id.audio_cache_saver_notification);
    }

    AudioCacheSaver(int notificationId) {
        super(AudioCacheSaver.class.getSimpleName());
        this.notificationId = notificationId;
    }

    /**
     * Started with startForegroundService: the foreground starts at once, on the channel that
     * AudioCacheService made.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true).build());
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        boolean saved = false;
        if (cache != null) {
            try {
                cache.save(this, fileName);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        report(intent, "AudioCacheSaver", saved);
    }

    /**
     * The SAVED or ERROR broadcast of the given service, with the request's extras.
     */
    void report(Intent request, String service, boolean saved) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + service + ".broadcast." + (saved ? "SAVED" : "ERROR"))
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request.getExtras()));
    }
}

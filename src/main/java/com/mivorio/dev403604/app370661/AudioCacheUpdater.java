package com.mivorio.dev403604.app370661;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download (KEY, at PATH) in a cache file other than the current one
 * (AUDIO_CACHE_FILENAME): the map AudioCacheService holds under that name, else the file, else a
 * new map. Saves it in the foreground and reports by local broadcast: SAVED or ERROR, with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super(R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        boolean saved = false;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setPath(key, intent.getStringExtra(P + "extra.PATH"));
            cache.setEnabled(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, fileName);
            saved = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        report(intent, "AudioCacheUpdater", saved);
    }
}

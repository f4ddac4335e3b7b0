package com.mivorio.dev403604.app370661;

/**
 * Implemented by the audio cache service; its listener hears each entry's status changes.
 */
public interface CacheCallback {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}

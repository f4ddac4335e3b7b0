package com.mivorio.dev403604.app370661;

/**
 * A track's entry in the audio download cache: whether a downloaded copy is in use, its status
 * and the file it is stored in. size is the resume position in ms.
 */
public final class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean enabled;
    public CacheStatus status = CacheStatus.NONE;
    public String fileName = "";
    public int size;

    /**
     * A new entry that is not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * True when the downloaded copy is in use.
     */
    public boolean isCached() {
        return enabled;
    }
}

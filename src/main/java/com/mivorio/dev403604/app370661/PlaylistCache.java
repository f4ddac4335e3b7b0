package com.mivorio.dev403604.app370661;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PlaylistCache {

    private PlaylistCache() {
    }

    /**
     * The registry of loaded playlists by id, safe to use from the manager's worker thread.
     */
    static Map<String, Playlist> create() {
        return new ConcurrentHashMap<>();
    }
}

package com.mivorio.dev403604.app370661;

/**
 * The title read from a track's tags, in key.
 */
final class TrackInfo {
    private static final TrackInfo NONE = new TrackInfo(null);

    final String key;

    TrackInfo(String key) {
        this.key = key;
    }

    /**
     * No tags found; compared by reference.
     */
    static TrackInfo none() {
        return NONE;
    }
}

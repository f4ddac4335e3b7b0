package com.mivorio.dev403604.app370661;

/**
 * Tags read from a track: key is its title.
 */
final class TrackInfo {
    private static final TrackInfo NONE = new TrackInfo(null, null, null, null);

    final String key;
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String key, String artist, String album, String genre) {
        this.key = key;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * No tags found; compared by reference.
     */
    static TrackInfo none() {
        return NONE;
    }
}

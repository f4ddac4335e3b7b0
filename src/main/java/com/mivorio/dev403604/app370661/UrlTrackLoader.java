package com.mivorio.dev403604.app370661;

/**
 * Reads the tags of a track at a URL; needs the network for a remote one.
 */
final class UrlTrackLoader extends TrackInfoLoader<String> {
    UrlTrackLoader(TrackInfoCallback callback) {
        super(callback);
    }
}

package com.mivorio.dev403604.app370661;

/**
 * What a live source resolved to: the stream URL (null when none was found) and the HTTP status
 * of the source, 0 when it could not be reached (the stream is offline).
 */
final class ResolveResult {
    private static final ResolveResult NONE = new ResolveResult(null, 0);

    private final String streamUrl;
    final int errorCode;

    ResolveResult(String streamUrl, int errorCode) {
        this.streamUrl = streamUrl;
        this.errorCode = errorCode;
    }

    /**
     * No answer for the source (not an http(s) URL); compared by reference.
     */
    static ResolveResult none() {
        return NONE;
    }

    String getStreamUrl() {
        return streamUrl;
    }
}

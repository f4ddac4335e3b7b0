package com.mivorio.dev403604.app370661;

/**
 * How podcast tracks play: streamed, or downloaded first. The names are stored in the
 * DEFAULT_PLAY_MODE preference.
 */
enum PlayMode {
    STREAM, DOWNLOAD
}

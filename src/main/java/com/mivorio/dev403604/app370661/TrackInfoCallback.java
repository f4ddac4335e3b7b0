/*
 * Receives each TrackInfoLoader result, TrackInfo.none() when no title was found.
 */
package com.mivorio.dev403604.app370661;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

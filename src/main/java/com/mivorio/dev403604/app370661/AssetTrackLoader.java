/*
 * TrackInfoLoader for opened assets, passing its callback to the base class.
 */
package com.mivorio.dev403604.app370661;

import android.content.res.AssetFileDescriptor;

final class AssetTrackLoader extends TrackInfoLoader<AssetFileDescriptor> {
    AssetTrackLoader(TrackInfoCallback callback) {
        super(callback);
    }
}

/*
 * Reads tags from the first opened asset on a background thread, giving empty TrackMetadata when
 * TrackInfoLoader.read returns anything and null when it returns null.
 */
package com.mivorio.dev403604.app370661;

import android.content.res.AssetFileDescriptor;

/**
 * TagReaderTask for an opened asset, which it closes.
 */
final class AssetTagReaderTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetTagReaderTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        return TrackInfoLoader.read(assets[0]) != null ? TrackMetadata.empty() : null;
    }
}

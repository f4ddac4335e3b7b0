package com.mivorio.dev403604.app370661;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track in the background; TrackInfo.none() when it has no title.
 */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfo> {
    private final TrackInfoCallback callback;

    TrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(P... sources) {
        TrackInfo info = read(sources[0]);
        return info != null && info.key != null && info.key.length() > 0 ? info : TrackInfo.none();
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }

    /**
     * The title tag of an opened asset (closed afterwards) or of a URL or file path; null when
     * the source cannot be read.
     */
    static TrackInfo read(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor afd = (AssetFileDescriptor) source;
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                retriever.setDataSource((String) source, new HashMap<String, String>());
            }
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                if (source instanceof AssetFileDescriptor) {
                    ((AssetFileDescriptor) source).close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}

package com.mivorio.dev403604.app370661;

import android.os.AsyncTask;

/**
 * Fetches a track's metadata for the track-info dialog; success is false when nothing could be
 * read (info is then null).
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    interface Listener {
        void onTrackInfoTaskCompleted(boolean success, TrackMetadata info);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata info) {
        listener.onTrackInfoTaskCompleted(info != null, info);
    }
}

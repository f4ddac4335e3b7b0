package com.mivorio.dev403604.app370661;

/**
 * Reads the tags of a file or URL. A file has no stream statistics, so a readable one gives
 * TrackMetadata.empty().
 */
final class TagReaderTask extends TrackInfoTask<String> {
    TagReaderTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {
        return TrackInfoLoader.read(paths[0]) != null ? TrackMetadata.empty() : null;
    }
}

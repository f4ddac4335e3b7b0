package com.mivorio.dev403604.app370661;

/**
 * A SHOUTcast stream's statistics, as its /7.html page gives them:
 * "current,status,peak,max,unique,bitrate,song title".
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * No statistics; compared by reference.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The statistics of a 7.html body (HTML tags are dropped); null when it has fewer than seven
     * fields or a count is not a number.
     */
    static TrackMetadata parse(String body) {
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    String getSongTitle() {
        return songTitle;
    }
}

package com.mivorio.dev403604.app370661;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. path is what is played and the cache key: an asset path relative to
 * the playlist folder, or a URL.
 */
public final class AudioItem implements Parcelable {

    /**
     * Where a track's path points. LIVE_STREAM is a SHOUTcast/Icecast stream.
     */
    public enum AudioSourceType {
        ASSET, URI, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public final String path;
    public final String url;
    public final String title;
    public final String subtitle;
    public final String album;
    public final String artist;
    public final String year;
    public final String description;
    public final AudioSourceType type;
    /**
     * The track's entry in the download cache; never null. isCached() is true for a LIVE_STREAM
     * track, whose source AudioService resolves and looks up.
     */
    public final CacheItem cacheEntry;

    private AudioItem(Builder builder) {
        path = builder.path;
        url = builder.url;
        title = builder.title;
        subtitle = builder.subtitle;
        album = builder.album;
        artist = builder.artist;
        year = builder.year;
        description = builder.description;
        type = builder.type;
        cacheEntry = builder.cacheEntry != null ? builder.cacheEntry : CacheItem.empty();
        cacheEntry.enabled = type.isLiveStream();
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == AudioSourceType.ASSET;
    }

    public boolean isLive() {
        return type.isLiveStream();
    }

    /**
     * True for an http(s) path.
     */
    public boolean isRemote() {
        return path != null && (path.regionMatches(true, 0, "http://", 0, 7)
                || path.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isDownloadable() {
        return isRemote() && !isLive();
    }

    public boolean needsWifiLock() {
        return isRemote();
    }

    /**
     * The same track: both present and with equal paths after normalizePath. Title or tags may
     * differ, which equals would reject.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizePath(a.path).equals(normalizePath(b.path));
    }

    /**
     * The path without surrounding blanks or a trailing slash; "" for null.
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        String normalized = path.trim();
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * The fields as text, in the order fromArray reads them (for parcels, playlist files and
     * equals).
     */
    String[] toArray() {
        return new String[]{path, url, title, subtitle, album, artist, year, description, type.name()};
    }

    static AudioItem fromArray(String[] values) {
        Builder builder = new Builder();
        builder.path = values[0];
        builder.url = values[1];
        builder.title = values[2];
        builder.subtitle = values[3];
        builder.album = values[4];
        builder.artist = values[5];
        builder.year = values[6];
        builder.description = values[7];
        builder.type = AudioSourceType.valueOf(values[8]);
        return builder.build();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioItem && Arrays.equals(toArray(), ((AudioItem) o).toArray());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toArray());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(toArray());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return fromArray(source.createStringArray());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static final class Builder {
        public String path;
        public String url;
        public String title;
        public String subtitle;
        public String album;
        public String artist;
        public String year;
        public String description;
        public AudioSourceType type = AudioSourceType.ASSET;
        public CacheItem cacheEntry;

        public Builder() {
        }

        /**
         * A copy of the item; null gives an empty builder.
         */
        public Builder(AudioItem item) {
            if (item != null) {
                path = item.path;
                url = item.url;
                title = item.title;
                subtitle = item.subtitle;
                album = item.album;
                artist = item.artist;
                year = item.year;
                description = item.description;
                type = item.type;
                cacheEntry = item.cacheEntry;
            }
        }

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}

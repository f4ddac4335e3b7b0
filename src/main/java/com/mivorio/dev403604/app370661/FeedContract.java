package com.mivorio.dev403604.app370661;

import android.net.Uri;

/**
 * Authority and tables of the feed provider (FeedProvider): channels and their items.
 */
public final class FeedContract {
    public static final String AUTHORITY = "com.mivorio.dev403604.app370661.provider.RSSFeed";

    private FeedContract() {
    }

    public static final class ChannelTable {
        public static final String TABLE = "channel";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class ItemTable {
        public static final String TABLE = "item";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
        /**
         * Newest first; the list and the detail pager use the same order, so positions match.
         */
        public static final String DEFAULT_SORT_ORDER = "pubdate DESC";
    }
}

/*
 * Maps the four content URIs of FeedContract onto the channel and item tables of one SQLite
 * database and runs inserts, updates, deletes and queries against them. A URI that ends in an id
 * adds an "_id=?" condition whose argument comes first, so the caller's own selection and
 * arguments still line up. Inserts first look up an existing row and return the URI of whichever
 * row ends up holding the values. Every write schedules a change notification on the table's
 * collection URI, while query registers its cursor on the URI it was given. Writes go through the
 * inherited db field, and reads go through the inherited helper's readable database.
 */
package com.mivorio.dev403604.app370661;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The feed database: channels (one per feed URL) and their items. A channel insert returns the
 * existing row of the same link; an item insert updates the row of the same guid (or link, when
 * the guid is empty) in its channel.
 */
public class FeedProvider extends SQLiteContentProvider {
    /**
     * The order of these codes matters: table() and tableUri() treat every code up to CHANNEL_ID
     * as the channel table.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;
    private static final int ITEM_ID = 4;
    /**
     * NO_MATCH is -1, which is the value table() rejects.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, "channels", CHANNELS);
        // "#" matches only a numeric segment, so "channels/abc" matches nothing.
        MATCHER.addURI(FeedContract.AUTHORITY, "channels/#", CHANNEL_ID);
        MATCHER.addURI(FeedContract.AUTHORITY, "items", ITEMS);
        MATCHER.addURI(FeedContract.AUTHORITY, "items/#", ITEM_ID);
    }

    @Override
    public SQLiteOpenHelper createOpenHelper(Context context) {
        // The schema is version 1 with an empty onUpgrade, so raising the version leaves existing
        // tables as they are.
        return new SQLiteOpenHelper(context, "rssfeed.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE link is what insertImpl looks up to return an existing channel
                // instead of adding a second one.
                db.execSQL("CREATE TABLE channel(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " link TEXT NOT NULL UNIQUE, last_update TEXT DEFAULT '')");
                // guid and link are not unique here, so insertImpl does the duplicate check for
                // items itself, within one channel.
                db.execSQL("CREATE TABLE item(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " channel_id INTEGER NOT NULL REFERENCES channel(_id) ON DELETE CASCADE,"
                        + " title TEXT, guid TEXT, link TEXT, media_link TEXT, description TEXT, content TEXT,"
                        + " summary TEXT, pubdate TEXT, updated TEXT, has_date INTEGER DEFAULT 0, thumb TEXT,"
                        + " _data TEXT, last_update TEXT)");
                // This index serves per-channel lookups and per-channel listing in pubdate order.
                db.execSQL("CREATE INDEX item_channel ON item(channel_id, pubdate)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == -1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // For example, "items/7" matches ITEM_ID (4), which is above CHANNEL_ID (2), so it maps to
        // the item table.
        return match <= CHANNEL_ID ? FeedContract.ChannelTable.TABLE : FeedContract.ItemTable.TABLE;
    }

    /**
     * This is only reached after table() has accepted the URI, because -1 would also pass the <=
     * test and map to channels.
     */
    private static Uri tableUri(Uri uri) {
        return MATCHER.match(uri) <= CHANNEL_ID ? FeedContract.ChannelTable.CONTENT_URI
                : FeedContract.ItemTable.CONTENT_URI;
    }

    private static boolean namesRow(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CHANNEL_ID || match == ITEM_ID;
    }

    /**
     * The selection, narrowed to the row when the URI names one (its id is the first argument).
     */
    private static String where(Uri uri, String selection) {
        if (!namesRow(uri)) {
            return selection;
        }
        // For example, "channels/5" with "title=?" gives "_id=? AND (title=?)"; the parentheses
        // keep an OR in the caller's selection from escaping the id test.
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!namesRow(uri)) {
            return selectionArgs;
        }
        // For example, "items/9" with arguments {"x"} gives {"9", "x"}, matching the placeholder
        // order that where() builds.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    /**
     * Returns the _id of the first matching row, or -1 when there is none.
     */
    private long findId(String table, String selection, String... args) {
        Cursor cursor = db.query(table, new String[] {"_id"}, selection, args, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri insertImpl(Uri uri, ContentValues values) {
        String table = table(uri);
        long id;
        if (table.equals(FeedContract.ChannelTable.TABLE)) {
            // A channel with the same link is returned unchanged; the new values are not written
            // to it.
            id = findId(table, "link=?", values.getAsString("link"));
        } else {
            String guid = values.getAsString("guid");
            // A null or empty guid falls back to the link as the key. For example, guid "" with
            // link "a" looks for "channel_id=? AND link=?".
            String key = guid != null && !guid.equals("") ? "guid" : "link";
            id = findId(table, "channel_id=? AND " + key + "=?", values.getAsString("channel_id"),
                    String.valueOf(values.getAsString(key)));
            if (id != -1) {
                // The existing item is overwritten with the new values and keeps its _id.
                db.update(table, values, "_id=?", new String[] {String.valueOf(id)});
            }
        }
        if (id == -1) {
            // db.insert gives -1 when the row cannot be inserted, and that -1 then ends up in the
            // returned URI.
            id = db.insert(table, null, values);
        }
        // The notification goes to the collection URI, even when the request named a single row.
        scheduleChangeNotification(tableUri(uri));
        return ContentUris.withAppendedId(tableUri(uri), id);
    }

    @Override
    public int updateImpl(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        scheduleChangeNotification(tableUri(uri));
        return count;
    }

    @Override
    public int deleteImpl(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        scheduleChangeNotification(tableUri(uri));
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = dbHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor is tied to the exact URI that was asked for, whether it names a collection or
        // a row.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

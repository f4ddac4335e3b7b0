/*
 * Serves as the base for providers backed by one SQLite database. Subclasses supply the open
 * helper and the insertImpl, updateImpl and deleteImpl bodies, and queue URIs with
 * scheduleChangeNotification. This class wraps each write in a transaction and sends the queued
 * notifications only after that transaction ends. applyBatch runs a whole operation list in one
 * transaction and sets a per-thread flag, so the insert, update and delete calls made by each
 * operation reuse that transaction instead of opening their own. onCreate must run before any
 * write, since it creates dbHelper and the URI set.
 */
package com.mivorio.dev403604.app370661;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class SQLiteContentProvider extends ContentProvider
{
    /**
     * Per-thread batch flag; a thread that never set it reads null, which isBatchActive treats as
     * false.
     */
    private final ThreadLocal<Boolean> inBatch = new ThreadLocal();
    private Set<Uri> pendingNotifyUris;
    SQLiteOpenHelper dbHelper;
    /**
     * Reassigned from dbHelper at the start of every write path so the Impl methods can use it
     * inside the open transaction.
     */
    protected SQLiteDatabase db;

    private boolean isBatchActive()
    {
        return inBatch.get() != null && ((Boolean)inBatch.get()).booleanValue();
    }

    private void notifyPendingChanges()
    {
        Set<Uri> s;

        synchronized (pendingNotifyUris) {
            // Copies and clears the set under the lock, then notifies outside it, so a URI queued
            // during the loop waits for the next flush; because it is a set, a URI queued twice is
            // notified once.
            s = new HashSet<Uri>(pendingNotifyUris);
            pendingNotifyUris.clear();
        }
        ContentResolver resolver = getContext().getContentResolver();
        Iterator iterator = s.iterator();
        while (iterator.hasNext()) {
            Uri uri = (Uri) iterator.next();
            resolver.notifyChange(uri, null, false);
        }
    }

    public abstract int updateImpl(Uri uri, ContentValues contentvalues, String s, String as[]);

    public abstract int deleteImpl(Uri uri, String s, String as[]);

    public abstract SQLiteOpenHelper createOpenHelper(Context context);

    public abstract Uri insertImpl(Uri uri, ContentValues contentvalues);

    protected final void scheduleChangeNotification(Uri uri)
    {
        synchronized (pendingNotifyUris) {
            pendingNotifyUris.add(uri);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> arraylist)
        throws OperationApplicationException
    {
        ContentProviderResult acontentproviderresult[];
        int j;
        int k;
        ContentProviderResult contentproviderresult;
        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            inBatch.set(Boolean.TRUE);
            j = arraylist.size();
            acontentproviderresult = new ContentProviderResult[j];
            k = 0;
            int l = 0;
            int i = 0;
            while (l < j) {
                // i counts operations since the last yield point and is incremented before the
                // yield check, so the 500th operation in a row throws even if it allows a yield.
                // With no yields, a 600-item list applies 499 operations and fails at index 499.
                // The exception carries k, the number of yields that took effect.
                if (++i >= 500) {
                    throw new OperationApplicationException((new StringBuilder()).append("Too many content provider operations between yield points. The maximum number of operations per yield point is ").append(500).toString(), k);
                }
                ContentProviderOperation contentprovideroperation = (ContentProviderOperation) arraylist.get(l);
                contentprovideroperation.getUri();
                // Every allowed yield point resets the operation counter
                if (l > 0 && contentprovideroperation.isYieldAllowed()) {
                    // Checked only from the second operation on; if another thread is waiting, the
                    // work so far is committed and a new transaction begins, so a later failure no
                    // longer rolls back that earlier part.
                    if (db.yieldIfContendedSafely(4000L)) {
                        k++;
                    }
                    i = 0;
                }
                // Each operation receives the results so far so it can refer back to earlier ones;
                // its insert, update or delete call lands in this class and, with the flag set,
                // skips opening its own transaction.
                contentproviderresult = contentprovideroperation.apply(this, acontentproviderresult, l);
                acontentproviderresult[l] = contentproviderresult;
                l++;
            }
            db.setTransactionSuccessful();
        } finally {
            // Runs on success and on failure: the flag is cleared, endTransaction commits only if
            // setTransactionSuccessful was reached and rolls back otherwise, and queued
            // notifications are sent either way.
            inBatch.set(Boolean.FALSE);
            db.endTransaction();
            notifyPendingChanges();
        }
        return acontentproviderresult;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues acontentvalues[])
    {
        int size;
        int i;
        size = acontentvalues.length;
        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (i = 0; i < size; i++) {
                insertImpl(uri, acontentvalues[i]);
                // Rows go straight to insertImpl rather than insert, so no per-row transaction is
                // opened; yielding between rows lets waiting threads in and commits the rows
                // already written.
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sits outside the finally, so if an insert throws, the rollback still happens but the
        // queued URIs stay pending for a later flush.
        notifyPendingChanges();
        // Returns the input length whatever insertImpl returned; an empty array gives 0 after an
        // empty transaction.
        i = size;
        return i;
    }

    @Override
    public int delete(Uri uri, String s, String as[])
    {
        int j;
        // Outside a batch this call owns its transaction and flushes notifications after commit;
        // inside one, applyBatch's transaction and its finally block handle both.
        if (!isBatchActive()) {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                j = deleteImpl(uri, s, as);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            notifyPendingChanges();
        } else {
            j = deleteImpl(uri, s, as);
        }
        return j;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues)
    {
        Uri uri1;
        if (!isBatchActive()) {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                uri1 = insertImpl(uri, contentvalues);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            notifyPendingChanges();
        } else {
            uri1 = insertImpl(uri, contentvalues);
        }
        return uri1;
    }

    @Override
    public boolean onCreate()
    {
        dbHelper = createOpenHelper(getContext());
        pendingNotifyUris = new HashSet();
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String as[])
    {
        int j;
        if (!isBatchActive()) {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                j = updateImpl(uri, contentvalues, s, as);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            notifyPendingChanges();
        } else {
            j = updateImpl(uri, contentvalues, s, as);
        }
        return j;
    }
}

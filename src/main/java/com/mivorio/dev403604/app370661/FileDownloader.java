/*
 * Each start request is queued on one background thread, so downloads run one after another in the
 * order they arrive. The main thread counts queued jobs and stops the service when that count
 * returns to zero. The active and cancelled sets are keyed by FROM_URI and shared between the main
 * thread, which marks cancels, and the worker, which checks them before starting and before each
 * read. download() decides the outcome: it sends DOWNLOADING, lets fetch() and copy() do the
 * request and the write, then deletes the file on a cancel or error and sends exactly one final
 * broadcast.
 */
package com.mivorio.dev403604.app370661;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a track into the audio cache (FROM_URI to TO_PATH), one at a time, and reports by
 * local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast
 * carries the request's extras (AUDIO_CACHE_FILENAME, AUTOPLAY...). An answer of one of the
 * UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops a queued or running download of
 * FROM_URI; an unfinished file is deleted.
 */
public class FileDownloader extends Service {
    /**
     * This prefix is shared by action, extra and broadcast names.
     */
    private static final String P = "com.mivorio.dev403604.app370661.";

    /**
     * Holds the URIs that are queued or running; a cancel is recorded only for these, so a cancel
     * for any other URI does nothing.
     */
    private final Set<String> active = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * jobs is changed only on the main thread, in onStartCommand and in the posted decrement, so
     * it takes no lock.
     */
    private int jobs;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(P + "extra.FROM_URI");
        if ((P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            // The lock on active makes marking a cancel and download()'s removal of both entries
            // happen one after the other. Otherwise a cancel arriving just as a download ends
            // could stay behind and cancel a later request for the same URI.
            synchronized (active) {
                if (active.contains(fromUri)) cancelled.add(fromUri);
            }
            // With nothing queued, the service has no later decrement to stop it, so it stops
            // here.
            if (jobs == 0) stopSelf();
            return START_NOT_STICKY;
        }
        // A second request for a URI that is already queued shares the same set entries, and the
        // first of the two to finish removes them.
        active.add(fromUri);
        jobs++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // The decrement is posted to the main thread, which is where jobs is incremented.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (--jobs == 0) stopSelf();
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown() lets tasks that are already queued run; it starts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(P + "extra.FROM_URI");
        File file = new File(request.getStringExtra(P + "extra.TO_PATH"));
        String error = null;
        // A request cancelled while still queued skips the fetch and sends no DOWNLOADING, only
        // CANCELLED.
        if (!cancelled.contains(fromUri)) {
            send(broadcast("DOWNLOADING", request));
            try {
                error = fetch(fromUri, file, request);
            } catch (IOException e) {
                error = e.toString();
            }
        }
        boolean wasCancelled;
        synchronized (active) {
            active.remove(fromUri);
            wasCancelled = cancelled.remove(fromUri);
        }
        // This also deletes whatever file already sits at TO_PATH when the request was cancelled
        // before it started.
        if (wasCancelled || error != null) {
            file.delete();
        }
        // A cancel takes priority over an error when both apply.
        if (wasCancelled) {
            send(broadcast("CANCELLED", request));
        } else if (error != null) {
            send(broadcast("ERROR", request).putExtra(P + "extra.ERROR_MESSAGE",
                    getString(R.string.download_failed, fromUri, error)));
        } else {
            send(broadcast("DOWNLOADED", request));
        }
    }

    /**
     * Returns why the answer is refused (an HTTP error or an unacceptable type), or null once it
     * is written to the file.
     */
    private String fetch(String fromUri, File file, Intent request) throws IOException {
        // 30 s applies both to connecting and to each read.
        HttpURLConnection connection = NetworkUtils.open(fromUri, 30000);
        String accept = request.getStringExtra(P + "extra.ACCEPT_HEADER");
        if (accept != null) connection.setRequestProperty("Accept", accept);
        try {
            int code = connection.getResponseCode();
            // For example, "audio/mpeg; charset=x" gives "audio/mpeg"; a missing Content-Type
            // gives "".
            String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
            ArrayList<String> refused = request.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
            // The HTTP error is checked before the type. For example, a 404 answer returns "404
            // Not Found".
            if (code >= 400) return code + " " + connection.getResponseMessage();
            // Only the answer's type is lower-cased, so entries in the list must already be lower
            // case to match.
            if (refused != null && refused.contains(type.toLowerCase(Locale.US))) return type;
            // getContentLength() gives -1 when the length is unknown, and that -1 is sent on as
            // TOTAL_BYTES.
            copy(connection.getInputStream(), file, connection.getContentLength(), request);
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes the body to the file, with a PROGRESS broadcast at most every half second; stops
     * when the download is cancelled.
     */
    private void copy(InputStream in, File file, long total, Intent request) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            long shown = 0;
            // The cancel test runs before every read, so a cancel takes effect within one read.
            // The loop also ends at end of stream.
            for (int n; !cancelled.contains(request.getStringExtra(P + "extra.FROM_URI")) && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // shown starts at 0, so the first chunk always sends a PROGRESS broadcast.
                if (System.currentTimeMillis() - shown >= 500) {
                    shown = System.currentTimeMillis();
                    send(broadcast("PROGRESS", request).putExtra(P + "extra.PROGRESS_BYTES", done)
                            .putExtra(P + "extra.TOTAL_BYTES", total));
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static Intent broadcast(String name, Intent request) {
        // Receivers' filters must list CATEGORY_DEFAULT, because a filter matches only when it has
        // every category of the intent. The request's extras are copied so that receivers can tell
        // which request the broadcast is about.
        return new Intent(P + "FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request.getExtras());
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

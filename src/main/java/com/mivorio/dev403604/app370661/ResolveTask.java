/*
 * Runs once on an AsyncTask worker to open a live source, read its status, content type and final
 * URL, and pick the stream URL. Then, on the main thread, it gives the callback the status and the
 * result. The status is held in a field so that timeouts and unreachable hosts can report -3 or -1
 * while the result carries 0.
 */
package com.mivorio.dev403604.app370661;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

/**
 * Resolves a live source to its stream URL: the first entry of a .pls or .m3u playlist, or the
 * source itself (after redirects) when it serves audio. Reports the source's HTTP status, or -1
 * when it cannot be reached and -3 on a timeout.
 */
class ResolveTask extends AsyncTask<String, Void, ResolveResult> {

    interface ResolveCallback {
        void onResolved(ResolveResult result);

        void onResolveStatus(String source, int status);
    }

    private final ResolveCallback callback;
    private String source;
    private int status;

    ResolveTask(ResolveCallback callback) {
        this.callback = callback;
    }

    String getSource() {
        return source;
    }

    @Override
    protected ResolveResult doInBackground(String... sources) {
        source = sources[0];
        try {
            HttpURLConnection connection = NetworkUtils.open(source, 15000);
            try {
                status = connection.getResponseCode();
                String url = connection.getURL().toString();
                // String.valueOf turns a missing content type into the text "null", so the checks
                // below need no null test.
                String type = String.valueOf(connection.getContentType()).toLowerCase();
                String path = url.toLowerCase();
                // An error status ends here with no stream URL, and that status becomes the
                // result's error code.
                if (status >= 400) {
                    return new ResolveResult(null, status);
                }
                // A playlist is recognised by its content type or by the extension of the final
                // URL, e.g. a redirect to .../live.m3u8.
                if (type.contains("scpls") || type.contains("mpegurl") || path.endsWith(".pls")
                        || path.endsWith(".m3u") || path.endsWith(".m3u8")) {
                    url = null;
                    for (String line : NetworkUtils.readText(connection.getInputStream()).split("\\r?\\n")) {
                        line = line.trim();
                        if (line.matches("(?i)file\\d+=.*")) {
                            url = line.substring(line.indexOf('=') + 1).trim();
                            break;
                        } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                            url = line;
                            break;
                        }
                    }
                }
                // When the source is not a playlist, url still holds the address the connection
                // ended on after redirects.
                return new ResolveResult(url, status);
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException | ClassCastException e) {
            // Both exceptions give the shared none() result, which callers compare by reference.
            return ResolveResult.none();
        } catch (SocketTimeoutException e) {
            status = -3;
            return new ResolveResult(null, 0);
        } catch (IOException e) {
            status = -1;
            return new ResolveResult(null, 0);
        }
    }

    @Override
    protected void onPostExecute(ResolveResult result) {
        // The status goes out before the result, so the callback already has it when onResolved
        // runs.
        callback.onResolveStatus(source, status);
        callback.onResolved(result);
    }
}

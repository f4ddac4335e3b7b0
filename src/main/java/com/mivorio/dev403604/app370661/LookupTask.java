/*
 * On a background thread, opens the stream URL asking for ICY metadata, takes the station name
 * from the icy-name header, then skips one metadata interval of audio and parses the block that
 * follows. The callback gets the title and the station name on the main thread. query keeps the
 * requested URL for getQuery().
 */
package com.mivorio.dev403604.app370661;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what a SHOUTcast/Icecast stream is playing: the StreamTitle of its first ICY metadata
 * block, with the station name (icy-name) as fallback. A missing value is "unspecified".
 */
class LookupTask extends AsyncTask<String, Void, String[]> {

    interface LookupCallback {
        void onLookupComplete(String key, String fallback);
    }

    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    LookupCallback callback;
    private final long timeoutMillis;
    private String query;

    LookupTask(LookupCallback callback, long timeoutMillis) {
        this.callback = callback;
        this.timeoutMillis = timeoutMillis;
    }

    String getQuery() {
        return query;
    }

    @Override
    protected String[] doInBackground(String... queries) {
        query = queries[0];
        String[] result = {"unspecified", "unspecified"};
        try {
            HttpURLConnection connection = NetworkUtils.open(query, (int) timeoutMillis);
            // This header asks the server to interleave metadata blocks and to announce their
            // spacing in icy-metaint.
            connection.setRequestProperty("Icy-MetaData", "1");
            try {
                String name = connection.getHeaderField("icy-name");
                if (name != null) {
                    result[1] = name;
                }
                // When icy-metaint is absent or 0, only the station name can be found.
                int metaInterval = connection.getHeaderFieldInt("icy-metaint", 0);
                if (metaInterval > 0) {
                    DataInputStream in = new DataInputStream(connection.getInputStream());
                    // Skips the audio that comes before the first block. For example, a metaint of
                    // 16000 means 16000 audio bytes, then a length byte.
                    in.readFully(new byte[metaInterval]);
                    // The length byte counts 16-byte units: 3 means a 48-byte block. A 0 gives an
                    // empty block, so the title stays "unspecified".
                    byte[] block = new byte[in.readUnsignedByte() * 16];
                    in.readFully(block);
                    Matcher matcher = STREAM_TITLE.matcher(new String(block, "UTF-8"));
                    if (matcher.find() && matcher.group(1).length() > 0) {
                        result[0] = matcher.group(1);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | ClassCastException e) {
            // the values stay "unspecified"
        }
        return result;
    }

    @Override
    protected void onPostExecute(String[] result) {
        if (callback != null) {
            callback.onLookupComplete(result[0], result[1]);
        }
    }
}

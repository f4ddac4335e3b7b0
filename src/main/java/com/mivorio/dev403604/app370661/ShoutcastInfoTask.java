/*
 * Fetches a SHOUTcast server's statistics page for a stream and parses it into TrackMetadata,
 * returning null when the page cannot be read.
 */
package com.mivorio.dev403604.app370661;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a SHOUTcast stream's statistics from /7.html on the stream's host and port.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {
    ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            HttpURLConnection connection = NetworkUtils.open(
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString(), 15000);
            try {
                return TrackMetadata.parse(NetworkUtils.readText(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}

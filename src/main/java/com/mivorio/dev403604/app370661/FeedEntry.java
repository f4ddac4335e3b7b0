/*
 * Holds the fields of one feed item while it is parsed, along with the resolver and the batch list
 * that the item handler uses to store it. Handlers call setField with a fixed tag to store or
 * append text, and reset clears the per-item fields whenever a new item opens. startBatch must
 * come before applyBatch, which sends the collected operations and then drops them. The channel
 * image and the feed base URL are not cleared by reset, so they apply to every item of the feed.
 */
package com.mivorio.dev403604.app370661;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class FeedEntry {
    String title;
    String guid;
    String link;
    String mediaLink;
    String description;
    String content;
    String pubDate;
    String updated;
    String thumb;
    String encoded;
    boolean hasDate;
    long channelId;
    boolean valid;
    boolean upscaleImages = false;
    boolean useMediaFallback;

    ContentResolver resolver;

    ArrayList<ContentProviderOperation> batch;

    /**
     * This is a per-thread flag read by the item handler. On a thread that never called startBatch
     * it is null, which counts as not batching.
     */
    final ThreadLocal<Boolean> batching = new ThreadLocal<>();

    private String baseUrl;
    private String feedBaseUrl;
    String channelImage;

    /**
     * Holds the time taken at construction. reset copies it into pubDate, so an unchanged pubDate
     * means the item had no date of its own.
     */
    String defaultDate = "";

    FeedEntry(ContentResolver contentResolver, long channelId, boolean useMediaFallback,
              boolean upscaleImages) {
        this.useMediaFallback = useMediaFallback;

        resolver = contentResolver;
        this.channelId = channelId;
        this.upscaleImages = upscaleImages;

        defaultDate = DateFormats.now();

        // reset must run after defaultDate is set so that pubDate starts as that value. It also
        // gives baseUrl the non-null empty value that setField relies on.
        reset();
        feedBaseUrl = "";
        channelImage = "";
    }

    // Drops a trailing file name and a trailing slash from the path
    private static String parentPath(String path) {
        int index = path.lastIndexOf("/");
        int scheme = path.indexOf("://");

        if (index != -1 && (scheme == -1 || index > scheme + 2) && path.indexOf(".", index) != -1) {
            path = path.substring(0, index);
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }

    public final void startBatch() {
        batch = new ArrayList<>();
        batching.set(true);
    }

    /**
     * Tags are compared with ==. This matches because FeedMapper passes string literals, which
     * Java interns, so callers must pass literal tags.
     */
    public final void setField(String tag, String value) {
        if (tag == "title") {
            title = value;
            return;
        }

        if (tag == "guid") {
            guid = value;
            return;
        }

        if (tag == "link") {
            if (value != null) {
                if (value.startsWith("/")) value = value.substring(1);
                if (!baseUrl.equals("") && value.indexOf("://") == -1) {
                    link = baseUrl + "/" + value;
                } else {
                    link = value;
                }
            }

            link = link.replaceAll("\0", "");
            link = link.trim();

            return;
        }

        if (tag == "media_link") {
            if (value != null) {
                if (value.startsWith("/")) value = value.substring(1);
                if (!baseUrl.equals("") && value.indexOf("://") == -1) {
                    mediaLink = baseUrl + "/" + value;
                } else {
                    mediaLink = value;
                }
            }

            mediaLink = mediaLink.replaceAll("\0", "");

            return;
        }

        if (tag == "description") {
            // Text is appended with a space rather than replaced, because one element's text can
            // arrive in several calls and Atom maps several xhtml paths onto this tag.
            if (!description.equals("")) {
                description = description + " ";
            }

            description = description + value;

            return;
        }

        if (tag == "content") {
            if (!content.equals("")) {
                content = content + " ";
            }

            content = content + value;

            return;
        }

        if (tag == "pubdate") {
            hasDate = true;
            pubDate = DateFormats.normalizeDate(value);
            return;
        }

        if (tag == "updated") {
            hasDate = true;
            updated = DateFormats.normalizeDate(value);
            return;
        }

        if (tag == "thumb") {
            thumb = value;
            return;
        }

        if (tag == "encoded") {
            encoded = value;
            return;
        }

        if (tag == "xmlbase") {
            if (value.startsWith("/")) value = value.substring(1);
            if (value.endsWith("/")) value = value.substring(0, value.length() - 1);

            if (baseUrl.equals("")) {
                if (!feedBaseUrl.equals("")) {
                    baseUrl = feedBaseUrl + '/' + value;
                    return;
                }

                baseUrl = value;
            } else {
                baseUrl = baseUrl + "/" + value;
            }

            return;
        }

        if (tag == "feed_xmlbase") {
            feedBaseUrl = parentPath(value);
            return;
        }

        if (tag == "channel_image") {
            channelImage = value;
        }
    }

    /**
     * Returns false without parsing when a thumbnail is already set. Otherwise it takes the src of
     * the first img, which may be empty, and reports whether a non-empty thumbnail now exists.
     */
    final boolean extractThumbnail(String html) {
        if (thumb != null && !thumb.equals("")) {
            return false;
        }

        Document htmlDoc = Jsoup.parse(html);
        if (htmlDoc == null) htmlDoc = Jsoup.parseBodyFragment(html);

        if (htmlDoc != null) {
            Element img = htmlDoc.select("img").first();

            if (img != null) {
                thumb = img.attr("src");
            }
        }

        return thumb != null && !thumb.equals("");
    }

    /**
     * Failures are only printed. The list is dropped and the flag turned off either way, so the
     * operations of a failed batch are lost.
     */
    public final void applyBatch() {
        try {
            resolver.applyBatch("com.mivorio.dev403604.app370661.provider.RSSFeed", batch);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        batch.clear();
        batch = null;

        batching.set(false);
    }

    public final void reset() {
        title = "";
        guid = "";
        link = "";
        mediaLink = "";
        thumb = "";
        description = "";
        content = "";
        pubDate = defaultDate;
        updated = "";
        encoded = "";
        baseUrl = "";
        valid = true;
        hasDate = false;
    }
}

/*
 * Turns a feed format's element paths into XML element handlers that fill one shared FeedEntry and
 * store each finished item in the item table. A format subclass supplies a map from FeedEntry tags
 * to paths, plus its item path. addHandlers registers a text handler for each mapped tag, a tag
 * handler for the item element, then the format's extra handlers and, if asked, the shared media
 * handlers. Paths are slash-separated segments, each optionally prefixed by a bracketed namespace
 * URI. The item handler resets the entry when the item opens; when it closes, the handler fills in
 * fallbacks and either inserts the row or queues it in the entry's batch.
 */
package com.mivorio.dev403604.app370661;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.xml.mapping.handlers.AbstractElementHandler;
import com.xml.mapping.handlers.ElementHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public final class FeedMapper {
    /**
     * Each field is registered only when the format maps it, so an unmapped field keeps its reset
     * value. For example, RssFormat has no content or updated path.
     */
    public final void addHandlers(final ArrayList<ElementHandler<FeedEntry>> handlers, FeedFormat format, final boolean includeMedia, final boolean inlineMediaUrls) {
        Map<String,String> fields = format.getFieldPaths();

        String titlePath = fields.get("title");
        if (titlePath != null) {
            addTextHandler(handlers, "title", titlePath);
        }

        String guidPath = fields.get("guid");
        if (guidPath != null) {
            addTextHandler(handlers, "guid", guidPath);
        }

        String linkPath = fields.get("link");
        if (linkPath != null) {
            addTextHandler(handlers, "link", linkPath);
        }

        String descriptionPath = fields.get("description");
        if (descriptionPath != null) {
            addTextHandler(handlers, "description", descriptionPath);
        }

        String contentPath = fields.get("content");
        if (contentPath != null) {
            addTextHandler(handlers, "content", contentPath);
        }

        String pubDatePath = fields.get("pubdate");
        if (pubDatePath != null) {
            addTextHandler(handlers, "pubdate", pubDatePath);
        }

        String updatedPath = fields.get("updated");
        if (updatedPath != null) {
            addTextHandler(handlers, "updated", updatedPath);
        }

        String encodedPath = fields.get("encoded");
        if (encodedPath != null) {
            addTextHandler(handlers, "encoded", encodedPath);
        }

        // The ITEM key names the item element itself, and this handler is the only place in the
        // mapper that writes rows.
        String emitPath = fields.get("ITEM");
        if (emitPath != null) {
            handlers.add(new AbstractElementHandler(ElementHandler.Type.TAG, emitPath) {
                @Override
                public final void a(boolean start, Object obj) {
                    FeedEntry item = (FeedEntry)obj;

                    // At the open tag the entry is cleared for the new item and nothing is stored.
                    if (start) {
                        item.reset();
                        return;
                    }

                    if (!item.valid) {
                        return;
                    }

                    ContentValues values = new ContentValues();

                    // Encoded HTML fills in description and content only while they are still
                    // empty. An RSS item with content:encoded but no description therefore gets
                    // the encoded HTML in both.
                    if ((item.description == null || item.description.equals("")) &&
                            item.encoded != null && !item.encoded.equals("")) {
                        item.description = item.encoded;
                    }

                    if ((item.content == null || item.content.equals("")) &&
                            item.encoded != null && !item.encoded.equals("")) {
                        item.content = item.encoded;
                    }

                    // A pubDate equal to defaultDate means no date element was seen, so updated is
                    // used if present. An Atom entry with only updated gets that value as pubDate
                    // with hasDate true; one with neither keeps the construction time with hasDate
                    // false.
                    if (item.pubDate.equals(item.defaultDate)) {
                        if (item.updated != null && !item.updated.equals("")) {
                            item.pubDate = item.updated;
                            item.hasDate = true;
                        } else {
                            item.hasDate = false;
                        }
                    } else {
                        item.hasDate = true;
                    }

                    // With useMediaFallback, the thumbnail is taken from the media link first,
                    // then from the first img of description, content and encoded in turn, and
                    // finally from the channel image. Each extractThumbnail call returns early
                    // once an earlier step has set a thumbnail.
                    if (item.useMediaFallback && (item.thumb == null || item.thumb.equals(""))) {
                        item.thumb = item.mediaLink;
                    }

                    if (item.useMediaFallback && (item.thumb == null || item.thumb.equals(""))) {
                        boolean extracted = item.extractThumbnail(item.description);
                        if (!extracted) {
                            extracted = item.extractThumbnail(item.content);
                            if (!extracted) {
                                extracted = item.extractThumbnail(item.encoded);
                                if (!extracted) {
                                    item.thumb = item.channelImage;
                                }
                            }
                        }
                    }

                    // A thumbnail URL with a /192x/ segment yields a larger media link with /736x/
                    // in its place, so ".../192x/a.jpg" gives ".../736x/a.jpg". The thumbnail
                    // keeps the small URL, and a non-empty title gets three dots appended.
                    if (item.upscaleImages) {
                        if (item.thumb.contains("/192x/")) {
                            String url = item.thumb.replace("/192x/", "/736x/");
                            if (url != null && !url.equals("")) {
                                item.mediaLink = url;
                                if (item.title != null && !item.title.equals("")) {
                                    item.title = item.title + '.' + '.' + '.';
                                }
                            }
                        }
                    }


                    values.put("title", item.title);
                    values.put("guid", item.guid);
                    values.put("link", item.link);
                    values.put("media_link", item.mediaLink);
                    values.put("description", item.description);
                    values.put("content", item.content);
                    values.put("channel_id", item.channelId);
                    values.put("pubdate", item.pubDate);
                    values.put("updated", item.updated);
                    values.put("thumb", item.thumb);

                    // The summary is plain text taken from description, or from content when
                    // description is empty. For example, "<p>Hi <b>there</b></p>" becomes "Hi
                    // there", and the result is cut to its first 300 characters.
                    String body = item.description;
                    if (body == null || body.equals("")) body = item.content;

                    Document html = Jsoup.parse(body);
                    if (html == null) {
                        html = Jsoup.parseBodyFragment(body);
                    }

                    if (html != null) {
                        body = html.body().text();
                    }

                    if (body.length() > 300) body = body.substring(0, 300);

                    values.put("summary", body);

                    values.put("has_date", item.hasDate);
                    // last_update is the entry's construction time, so every item written through
                    // one entry shares the same value.
                    values.put("last_update", item.defaultDate);

                    // add to batch, if batching enabled
                    boolean batch = item.batching.get() != null && item.batching.get();

                    // Queued operations reach the provider only when applyBatch runs; without
                    // batching, each item is inserted at once.
                    if (batch) {
                        item.batch.add(ContentProviderOperation.newInsert(FeedContract.ItemTable.CONTENT_URI).
                                withValues(values).build());
                    }
                    else {
                        item.resolver.insert(FeedContract.ItemTable.CONTENT_URI, values);
                    }
                }
            });
        }

        // Format-specific handlers come after the common ones. The two RDF formats keep the empty
        // default.
        format.addExtraHandlers(handlers);

        if (includeMedia) {
            format.addMediaHandlers(handlers, inlineMediaUrls);
        }
    }

    /**
     * getFieldPaths maps setField tags, plus the ITEM key for the item element, to element paths.
     * getItemPath is the prefix used by the media handlers, so in each format both name the same
     * item element.
     */
    static abstract class FeedFormat {
        public abstract Map<String,String> getFieldPaths();
        public abstract String getItemPath();

        public void addExtraHandlers(ArrayList<ElementHandler<FeedEntry>> handlers) {}

        /**
         * setField("thumb") overwrites, so the last matching element in an item decides the
         * thumbnail. The exception is media:content under includeContentTags, which only fills an
         * empty thumbnail.
         */
        public void addMediaHandlers(ArrayList<ElementHandler<FeedEntry>> handlers, boolean includeContentTags) {
            final String itemPath = getItemPath();

            // The same Media RSS thumbnail element is registered under two namespace URIs that
            // differ only by a trailing slash.
            handlers.add(new AbstractElementHandler(ElementHandler.Type.ATTRIBUTE, itemPath + "/[http://search.yahoo.com/mrss/]thumbnail", "url") {
                @Override
                public final void a(int attribute, String value, Object obj) {
                    FeedEntry item = (FeedEntry)obj;

                    item.setField("thumb", value);
                }
            });

            handlers.add(new AbstractElementHandler(ElementHandler.Type.ATTRIBUTE, itemPath + "/[http://search.yahoo.com/mrss]thumbnail", "url") {
                @Override
                public final void a(int attribute, String value, Object obj) {
                    FeedEntry item = (FeedEntry)obj;

                    item.setField("thumb", value);
                }
            });

            handlers.add(new AbstractElementHandler(ElementHandler.Type.ATTRIBUTE, itemPath + "/[http://search.yahoo.com/mrss/]content/[http://search.yahoo.com/mrss/]thumbnail", "url") {
                @Override
                public final void a(int attribute, String value, Object obj) {
                    FeedEntry item = (FeedEntry)obj;

                    item.setField("thumb", value);
                }
            });

            // Attribute indexes follow the names given to the constructor: 0 is type, 1 is url,
            // and length is unused. The type is kept on this one handler instance across items, so
            // the url check uses the type stored by the latest index 0 call. A type of
            // "image/jpeg" sets the thumbnail; "audio/mpeg" does not.
            handlers.add(new AbstractElementHandler(ElementHandler.Type.ATTRIBUTE, itemPath + "/enclosure", "type", "url", "length") {
                private String type = "";
                private String url = "";

                @Override
                public final void a(int attribute, String value, Object obj) {
                    FeedEntry item = (FeedEntry)obj;

                    switch (attribute) {
                        case 0:
                            type = value;
                            break;

                        case 1:
                            url = value;
                            if(type != null && type.indexOf("image") != -1) {
                                item.setField("thumb", url);
                            }
                            break;
                    }
                }
            });

            if (includeContentTags) {
                // Here url is index 0 and type is index 1, so the decision waits for the type. An
                // image type always sets the media link, and sets the thumbnail only when none was
                // set before.
                handlers.add(new AbstractElementHandler(ElementHandler.Type.ATTRIBUTE, itemPath + "/[http://search.yahoo.com/mrss/]content", "url", "type") {
                    private String url = "";
                    private String type = "";

                    @Override
                    public final void a(int attribute, String value, Object obj) {
                        FeedEntry item = (FeedEntry)obj;

                        switch (attribute) {
                            case 0:
                                url = value;
                                break;

                            case 1:
                                type = value;

                                if(type != null && type.indexOf("image") != -1) {
                                    if ("".equals(item.thumb)) {
                                        item.setField("thumb", url);
                                    }

                                    item.setField("media_link", url);
                                }

                                break;
                        }
                    }
                });
            }

            // Indexes are 0 type, 1 rel and 2 href, and the decision is made at href. An image
            // enclosure becomes both media link and thumbnail. A text/html or null-typed link
            // whose rel is self, alternate or null becomes the item link.
            handlers.add(new AbstractElementHandler(ElementHandler.Type.ATTRIBUTE, itemPath + "/[http://www.w3.org/2005/Atom]link", "type", "rel", "href") {
                private String type = "";
                private String rel = "";
                private String href = "";

                @Override
                public final void a(int attribute, String value, Object obj) {
                    FeedEntry item = (FeedEntry)obj;

                    switch (attribute) {
                        case 0:
                            type = value;
                            break;

                        case 1:
                            rel = value;
                            break;

                        case 2:
                            href = value;

                            if(type != null && type.indexOf("image") != -1) {
                                if(rel != null && rel.equals("enclosure")) {
                                    item.setField("media_link", href);
                                    item.setField("thumb", href);
                                }
                            }
                            if(type == null || type.equals("text/html")) {
                                if(rel == null || rel.equals("self") || rel.equals("alternate")) {
                                    item.setField("link", value);
                                }
                            }
                            break;
                    }
                }
            });

            // The text of an item-level image/url element, or of the image element itself, becomes
            // the thumbnail.
            addTextHandler(handlers, "thumb", itemPath + "/image/url");
            addTextHandler(handlers, "thumb", itemPath + "/image");
        }
    }

    /**
     * With no content path, content is filled only by the item handler's fallback from encoded.
     */
    public static final class RssFormat extends FeedFormat {
        /**
         * When true, a media:content element with an image type sets the media link even if
         * content tags were not requested from addMediaHandlers.
         */
        private boolean mediaEnabled = false;

        public RssFormat(boolean mediaEnabled) {
            super();

            this.mediaEnabled = mediaEnabled;
        }

        @Override
        public final Map<String, String> getFieldPaths() {
            // A new map is built on each call, so callers may keep or change it.
            Map<String,String> paths = new HashMap<>();

            paths.put("title", "/rss/channel/item/title");
            paths.put("link", "/rss/channel/item/link");
            paths.put("guid", "/rss/channel/item/guid");
            paths.put("description", "/rss/channel/item/description");
            paths.put("pubdate", "/rss/channel/item/pubDate");
            paths.put("encoded", "/rss/channel/item/[http://purl.org/rss/1.0/modules/content/]encoded");
            paths.put("ITEM", "/rss/channel/item");

            return paths;
        }

        @Override
        public final String getItemPath() {
            return "/rss/channel/item";
        }

        @Override
        public final void addExtraHandlers(ArrayList<ElementHandler<FeedEntry>> handlers) {
            // The channel image lies outside any item, so it is set once per feed and survives
            // reset for the thumbnail fallback.
            addTextHandler(handlers, "channel_image", "/rss/channel/image/url");

            if (mediaEnabled) {
                // url is index 0 and type is index 1; this handler sets only the media link, never
                // the thumbnail.
                handlers.add(new AbstractElementHandler(ElementHandler.Type.ATTRIBUTE, "/rss/channel/item/[http://search.yahoo.com/mrss/]content", "url", "type") {
                    private String url = "";
                    private String type = "";

                    @Override
                    public final void a(int attribute, String value, Object obj) {
                        FeedEntry item = (FeedEntry)obj;

                        switch (attribute) {
                            case 0:
                                url = value;
                                break;

                            case 1:
                                type = value;

                                if(type != null && type.indexOf("image") != -1) {
                                    item.setField("media_link", url);
                                }
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Atom entries take their link from an origLink element and from the link attribute handler.
     * Base attributes on the feed and on each entry resolve relative links.
     */
    public static final class AtomFormat extends FeedFormat {
        @Override
        public final Map<String, String> getFieldPaths() {
            Map<String,String> paths = new HashMap<>();

            paths.put("title", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]title");
            paths.put("link", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://rssnamespace.org/feedburner/ext/1.0]origLink");
            paths.put("guid", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]id");
            paths.put("description", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]summary");
            paths.put("content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content");
            paths.put("pubdate", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]published");
            paths.put("updated", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]updated");

            paths.put("ITEM", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry");

            return paths;
        }

        @Override
        public final String getItemPath() {
            return "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry";
        }

        @Override
        public final void addExtraHandlers(ArrayList<ElementHandler<FeedEntry>> handlers) {
            // The text found at each of these xhtml levels is appended to content, or to
            // description, and setField joins the pieces with spaces.
            addTextHandler(handlers, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div");
            addTextHandler(handlers, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]a");
            addTextHandler(handlers, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]p");
            addTextHandler(handlers, "content", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]content/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]p/[http://www.w3.org/1999/xhtml]a");
            addTextHandler(handlers, "description", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]summary/[http://www.w3.org/1999/xhtml]div");
            addTextHandler(handlers, "description", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]summary/[http://www.w3.org/1999/xhtml]div/[http://www.w3.org/1999/xhtml]a");

            // The feed icon serves as the channel image for the thumbnail fallback.
            addTextHandler(handlers, "channel_image", "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]icon");

            // An entry's base is appended to the item base, which the item handler's reset clears
            // for each entry. This base therefore has to arrive after that reset to survive.
            handlers.add(new AbstractElementHandler(ElementHandler.Type.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry", "base") {
                @Override
                public final void a(int attribute, String value, Object obj) {
                    FeedEntry item = (FeedEntry)obj;

                    switch (attribute) {
                        case 0:
                            if(value != null)
                                item.setField("xmlbase", value);
                            break;
                    }
                }
            });

            // The feed base, cut to its parent path, becomes the prefix for entry bases that start
            // from an empty item base.
            handlers.add(new AbstractElementHandler(ElementHandler.Type.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed", "base") {
                @Override
                public final void a(int attribute, String value, Object obj) {
                    FeedEntry item = (FeedEntry)obj;

                    switch (attribute) {
                        case 0:
                            if(value != null)
                                item.setField("feed_xmlbase", value);
                            break;
                    }
                }
            });

            // Makes the same link and enclosure decisions as the shared handler, but with indexes
            // 0 rel, 1 type and 2 href.
            handlers.add(new AbstractElementHandler(ElementHandler.Type.ATTRIBUTE, "/[http://www.w3.org/2005/Atom]feed/[http://www.w3.org/2005/Atom]entry/[http://www.w3.org/2005/Atom]link", "rel", "type", "href") {
                private String href = "";
                private String rel = "";
                private String type = "";

                @Override
                public final void a(int attribute, String value, Object obj) {
                    FeedEntry item = (FeedEntry)obj;

                    switch (attribute) {
                        case 0:
                            rel = value;
                            break;

                        case 1:
                            type = value;
                            break;

                        case 2:
                            href = value;

                            if(type == null || type.equals("text/html")) {
                                if(rel == null || rel.equals("self") || rel.equals("alternate")) {
                                    item.setField("link", value);
                                }
                            }
                            if(type != null && type.indexOf("image") != -1) {
                                if(rel != null && rel.equals("enclosure")) {
                                    item.setField("media_link", href);
                                    item.setField("thumb", href);
                                }
                            }
                            break;
                    }
                }
            });

        }
    }

    /**
     * Maps RDF simple 0.9 items: title, link, description and a Dublin Core date, with no extra
     * handlers.
     */
    public static final class RdfSimpleFormat extends FeedFormat {
        @Override
        public final Map<String, String> getFieldPaths() {
            Map<String,String> paths = new HashMap<>();

            paths.put("title", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item/[http://my.netscape.com/rdf/simple/0.9/]title");
            paths.put("link", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item/[http://my.netscape.com/rdf/simple/0.9/]link");
            paths.put("description", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item/[http://my.netscape.com/rdf/simple/0.9/]description");

            paths.put("pubdate", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item/[http://purl.org/dc/elements/1.1/]date");

            paths.put("ITEM", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item");

            return paths;
        }

        @Override
        public final String getItemPath() {
            return "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://my.netscape.com/rdf/simple/0.9/]item";
        }
    }

    /**
     * Maps RSS 1.0 RDF items, which add encoded content to the simple format's fields.
     */
    public static final class RdfFormat extends FeedFormat {
        @Override
        public final Map<String, String> getFieldPaths() {
            Map<String,String> paths = new HashMap<>();

            paths.put("title", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/rss/1.0/]title");
            paths.put("link", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/rss/1.0/]link");
            paths.put("description", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/rss/1.0/]description");
            paths.put("encoded", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/rss/1.0/modules/content/]encoded");

            paths.put("ITEM", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item");

            paths.put("pubdate", "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item/[http://purl.org/dc/elements/1.1/]date");

            return paths;
        }

        @Override
        public final String getItemPath() {
            return "/[http://www.w3.org/1999/02/22-rdf-syntax-ns#]RDF/[http://purl.org/rss/1.0/]item";
        }
    }

    /**
     * Strips only leading whitespace before calling setField, so "\n  Hello \n" becomes "Hello
     * \n". Only link is fully trimmed later.
     */
    public static void addTextHandler(ArrayList<ElementHandler<FeedEntry>> list, final String tag, String path) {
        list.add(new AbstractElementHandler(ElementHandler.Type.CHARACTER, path) {
            @Override
            public final void a(String text, Object obj) {
                FeedEntry feedEntryHolder = (FeedEntry)obj;
                feedEntryHolder.setField(tag, text.replaceAll("^\\s+", ""));
            }
        });
    }
}

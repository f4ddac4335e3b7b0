/*
 * Tests the feed screens and the feed pipeline against a local HTTP server whose body the tests
 * can swap. fetch plays the part of the platform: it takes the RssService request a screen
 * started, runs it against the loopback URL, and rebroadcasts the finished action under the URL
 * the screen asked for. The helpers await, row and list poll the main looper until views are
 * bound. The later tests drive RssService directly through fetchRows and read the stored items
 * back through the content provider. They cover RSS, Atom and RDF parsing, xml:base resolution,
 * date normalization, channel de-duplication, pruning and failed fetches.
 */
package com.mivorio.dev403604.app370661;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Feed screens and the feed rules. Feeds come from a server on loopback: a screen asks RssService
 * for its https://example.com feed, and the test runs that request with the URL extra pointed at
 * the loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {
    /**
     * Two items. Older has a GMT date and an HTML-escaped description. Newer is a day later at
     * 12:30 +0100, which is 11:30 UTC, and has no description.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>C</title>"
            + "<item><title>Older</title><link>http://example.com/1</link><guid>g1</guid>"
            + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
            + "<description>&lt;p&gt;One &lt;b&gt;bold&lt;/b&gt;&lt;/p&gt;</description></item>"
            + "<item><title>Newer</title><link>http://example.com/2</link><guid>g2</guid>"
            + "<pubDate>Tue, 02 Jan 2024 12:30:00 +0100</pubDate></item></channel></rss>";

    private HttpServer server;
    /**
     * volatile because the server's handler thread reads the body while test threads replace it.
     */
    private volatile String feed = RSS;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port on the loopback interface.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path is answered with 200 and the current body. Sending the byte length gives a
        // fixed-length response.
        server.createContext("/", exchange -> {
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Uses the port that was actually bound. The path is arbitrary, since the handler serves "/"
     * and everything under it.
     */
    private String loopbackUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort()
                + "/feed";
    }

    /**
     * Polls up to 300 times with 10 ms sleeps, about three seconds, idling the main looper each
     * round so that posted work and broadcasts run. The final assert fails the test if the
     * condition never held.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * Runs RssService on the request the screen made, fetching from loopback. The service announces
     * the end for the loopback URL, so the end is announced again for the URL the screen asked for.
     */
    private void fetch(Activity screen) {
        // The screen's request must be addressed to RssService, or the test stops here.
        Intent request = shadowOf(screen).getNextStartedService();
        assertEquals(RssService.class.getName(), request.getComponent().getClassName());
        RssService service = Robolectric.buildService(RssService.class, request).create().get();
        // onHandleIntent runs on a copy of the request whose URL extra points at the loopback
        // server, so no outside network is used.
        service.onHandleIntent(new Intent(request).putExtra("URL", loopbackUrl()));
        screen.sendBroadcast(new Intent("com.mivorio.dev403604.app370661.intent.action.FEED_PROCESSED")
                .putExtra("URL", request.getStringExtra("URL")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each poll measures and lays out the list at 480 by 1600 pixels so the RecyclerView binds its
     * rows. findViewHolderForAdapterPosition stays null until the row is bound.
     */
    private static View row(RecyclerView list, int position) throws Exception {
        await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView list(Activity screen) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits until the adapter holds both items of the sample feed.
        await(() -> list.getAdapter().getItemCount() == 2);
        return list;
    }

    /**
     * What the detail page at that position shows.
     */
    private static String page(ViewPager pager, int position) {
        // instantiateItem gives the page's fragment for that position. Its view is a WebView, and
        // the data last passed to loadDataWithBaseURL is the HTML shown.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        return shadowOf((WebView) page.getView()).getLastLoadDataWithBaseURL().data;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void feedScreenListsLoopbackFeedNewestFirst() throws Exception {
        Activity screen = Robolectric.buildActivity(Rss_1586364197_737dae6841.class).setup().get();
        fetch(screen);
        RecyclerView list = list(screen);
        // Items are listed newest first, so the later Newer is row 0. The date view shows the
        // year.
        assertEquals("Newer", title(row(list, 0)));
        assertEquals("Older", title(row(list, 1)));
        assertTrue(((TextView) row(list, 1).findViewById(R.id.date)).getText().toString().contains("2024"));
    }

    @Test
    public void pullAndRefreshItemFetchAgain() throws Exception {
        Activity screen = Robolectric.buildActivity(Rss_1586364197_737dae6841.class).setup().get();
        fetch(screen);
        RecyclerView list = list(screen);
        // Puts a third item, dated a day after Newer, ahead of the others in the served feed.
        feed = RSS.replace("<item>", "<item><title>Newest</title><guid>g3</guid>"
                + "<pubDate>Wed, 03 Jan 2024 10:00:00 GMT</pubDate></item><item>");
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_container);
        // Reads SwipeRefreshLayout's private listener by reflection and calls onRefresh, as a pull
        // gesture would.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
        // The second fetch yields three items, with Newest at the top.
        fetch(screen);
        await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Newest", title(row(list, 0)));

        // The refresh menu item must also start the service.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(shadowOf(screen).getNextStartedService());
    }

    @Test
    public void tappingItemOpensDetailOnItAndSwipeMovesOn() throws Exception {
        Activity screen = Robolectric.buildActivity(Rss_1586364197_737dae6841.class).setup().get();
        fetch(screen);
        // Tapping row 0 starts the detail screen, which is then built from that started intent.
        row(list(screen), 0).performClick();
        Activity detail = Robolectric.buildActivity(RSSClassicContentActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ViewPager pager = detail.findViewById(R.id.pager);
        // The pager opens on the tapped item, page 0, which shows Newer.
        await(() -> pager.getAdapter().getCount() == 2);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(page(pager, 0).contains("Newer"));

        // The pager needs a size before a drag can turn pages. A leftward drag of 300 of its 480
        // pixels moves it to page 1, Older.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        pager.beginFakeDrag();
        pager.fakeDragBy(-300);
        pager.endFakeDrag();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(page(pager, 1).contains("Older"));
    }

    @Test
    public void shareFromListAndDetailSendsTitleAndLink() throws Exception {
        // A different feed screen, one whose rows carry share buttons.
        Activity screen = Robolectric.buildActivity(Rss_1586365036_3573c91729.class).setup().get();
        fetch(screen);
        row(list(screen), 0).findViewById(R.id.share_button).performClick();
        // The row's share button opens a chooser. The wrapped intent's text is the title, a colon
        // and the link.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Newer: http://example.com/2",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        row(list(screen), 1).performClick();
        Activity detail = Robolectric.buildActivity(RSSClassicContentActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ViewPager pager = detail.findViewById(R.id.pager);
        await(() -> pager.getAdapter().getCount() == 2);
        // The detail's share menu item puts the text on the started intent itself. It is the item
        // shown, Older, since row 1 was tapped.
        shadowOf(detail).clickMenuItem(R.id.share);
        assertEquals("Older: http://example.com/1",
                shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Inserts a channel whose title and link are both the given text, and returns the id parsed
     * from the returned row URI.
     */
    private static long channel(String link) {
        ContentValues values = new ContentValues();
        values.put("title", link);
        values.put("link", link);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(FeedContract.ChannelTable.CONTENT_URI, values));
    }

    /**
     * Fetches the body into the channel as a screen's request does; its rows, newest first, as
     * "column=value" texts.
     */
    private List<String> fetchRows(long channel, String body, String... columns) {
        // Swaps the served body first. The service then runs on the test thread with media support
        // and pruning of items missing from the feed turned on.
        feed = body;
        Intent request = new Intent().putExtra("URL", loopbackUrl()).putExtra("CHANNEL_ID", channel)
                .putExtra("MEDIA_SUPPORT", true).putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
        Robolectric.buildService(RssService.class, request).create().get().onHandleIntent(request);
        return rows(channel, columns);
    }

    /**
     * Reads the channel's items in the table's default order and joins each row's columns as
     * "column=value" with spaces in between.
     */
    private static List<String> rows(long channel, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                FeedContract.ItemTable.CONTENT_URI, columns, "channel_id = ?",
                new String[] {String.valueOf(channel)}, FeedContract.ItemTable.DEFAULT_SORT_ORDER)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i > 0 ? " " : "").append(columns[i]).append('=').append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void eachDialectGivesItsFields() {
        // In RSS, the +0100 date is stored as 11:30 UTC text and the escaped HTML description
        // becomes plain text. A missing description gives an empty summary.
        String[] columns = {"title", "link", "guid", "pubdate", "summary"};
        assertEquals("[title=Newer link=http://example.com/2 guid=g2 pubdate=2024-01-02 11:30:00 summary=,"
                + " title=Older link=http://example.com/1 guid=g1 pubdate=2024-01-01 10:00:00 summary=One bold]",
                fetchRows(channel("rss"), RSS, columns).toString());
        // In Atom, 05:06:07.5+02:00 becomes 03:06:07, with the fraction dropped. The xhtml content
        // is flattened to its text. An alternate link without href gives an empty link, and a link
        // with no rel attribute is used.
        assertEquals("[title=Atom entry link=http://example.com/a guid=urn:a pubdate=2024-03-04 03:06:07"
                + " summary=Hello there, title=No href link= guid=urn:b pubdate=2024-03-03 00:00:00 summary=,"
                + " title=Third link=http://example.com/c guid=urn:c pubdate=2024-03-02 00:00:00 summary=]",
                fetchRows(channel("atom"), "<feed xmlns=\"http://www.w3.org/2005/Atom\">"
                        + "<entry><title>Atom entry</title>"
                        + "<id>urn:a</id><link rel=\"alternate\" href=\"http://example.com/a\"/>"
                        + "<published>2024-03-04T05:06:07.5+02:00</published><content type=\"xhtml\">"
                        + "<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>Hello there</p></div>"
                        + "</content></entry><entry><title>No href</title><id>urn:b</id><link rel=\"alternate\"/>"
                        + "<published>2024-03-03T00:00:00Z</published></entry><entry><title>Third</title><id>urn:c</id>"
                        + "<link href=\"http://example.com/c\"/><published>2024-03-02T00:00:00Z</published></entry>"
                        + "</feed>", columns).toString());
        // In RDF, the item has no guid, so guid is empty. dc:date supplies the date.
        assertEquals("[title=RDF item link=http://example.com/r guid= pubdate=2024-05-06 07:08:09 summary=Plain]",
                fetchRows(channel("rdf"), "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                        + " xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                        + "<item rdf:about=\"r\"><title>RDF item</title><link>http://example.com/r</link>"
                        + "<description>Plain</description><dc:date>2024-05-06T07:08:09Z</dc:date></item></rdf:RDF>",
                        columns).toString());
    }

    @Test
    public void atomLinksResolveUnderXmlBase() {
        // The entry's "posts/" is resolved against the feed base, and the href is then resolved
        // against that. An absolute href is kept as it is.
        assertEquals("[link=http://base.example/feed/posts/a.html, link=https://cdn.example/b.html]",
                fetchRows(channel("base"), "<feed xmlns=\"http://www.w3.org/2005/Atom\""
                        + " xml:base=\"http://base.example/feed/\"><entry xml:base=\"posts/\"><id>1</id>"
                        + "<updated>2024-02-02T00:00:00Z</updated><link href=\"a.html\"/></entry>"
                        + "<entry xml:base=\"posts/\"><id>2</id><updated>2024-01-01T00:00:00Z</updated>"
                        + "<link href=\"https://cdn.example/b.html\"/></entry></feed>", "link").toString());
        // a feed base that is only a host keeps the host
        assertEquals("[link=http://base.example/posts/a.html]", fetchRows(channel("host"),
                "<feed xmlns=\"http://www.w3.org/2005/Atom\" xml:base=\"http://base.example\"><entry xml:base=\"posts/\">"
                        + "<id>1</id><link href=\"a.html\"/></entry></feed>", "link").toString());
    }

    @Test
    public void feedDatesBecomeSortableText() {
        // EST is UTC minus five, so 12:30 becomes 17:30. Two-digit years are read as 20xx, so 24
        // and 99 both gain the prefix 20. Surrounding spaces are trimmed, fractions are dropped
        // and offsets are applied. A date with no time gets midnight, unparseable text comes back
        // unchanged, and null gives an empty string.
        assertEquals("2024-01-02 11:30:00", DateFormats.normalizeDate("Tue, 02 Jan 2024 12:30:00 +0100"));
        assertEquals("2024-01-02 17:30:00", DateFormats.normalizeDate("2 Jan 2024 12:30:00 EST"));
        assertEquals("2024-01-02 12:30:00", DateFormats.normalizeDate("Tue, 02 Jan 24 12:30:00 GMT"));
        assertEquals("2099-01-02 12:30:00", DateFormats.normalizeDate("2 Jan 99 12:30:00 GMT"));
        assertEquals("2024-03-04 03:06:07", DateFormats.normalizeDate(" 2024-03-04T05:06:07.123+02:00 "));
        assertEquals("2024-03-04 00:00:00", DateFormats.normalizeDate("2024-03-04"));
        assertEquals("soon", DateFormats.normalizeDate("soon"));
        assertEquals("", DateFormats.normalizeDate(null));
    }

    @Test
    public void channelInsertReturnsTheRowOfItsLink() {
        // Inserting a link that is already stored returns the existing row's id rather than a new
        // one.
        long first = channel("http://example.com/feed");
        assertEquals(first, channel("http://example.com/feed"));
        assertNotEquals(first, channel("http://example.com/other"));
    }

    @Test
    public void fetchDropsItemsNoLongerInFeedOfThatChannelOnly() {
        // Both channels get an item that is not in the feed, so the test can tell which channel
        // the pruning reaches.
        long channel = channel("a");
        long other = channel("b");
        for (long id : new long[] {channel, other}) {
            ContentValues stale = new ContentValues();
            stale.put("channel_id", id);
            stale.put("title", "Stale");
            stale.put("guid", "old");
            stale.put("last_update", "2000-01-01 00:00:00");
            RuntimeEnvironment.getApplication().getContentResolver().insert(FeedContract.ItemTable.CONTENT_URI, stale);
        }
        // A second fetch of the same feed still leaves only its two items, so repeated fetches add
        // no duplicates and the stale item is gone. The other channel keeps its stale item.
        fetchRows(channel, RSS, "title");
        assertEquals("[title=Newer, title=Older]", fetchRows(channel, RSS, "title").toString());
        assertEquals("[title=Stale]", rows(other, "title").toString());
    }

    @Test
    public void failedFetchKeepsTheStoredItems() {
        long channel = channel("kept");
        fetchRows(channel, RSS, "title");
        // The update has no selection, so it backdates every item in every channel before the
        // failing fetches.
        ContentValues earlier = new ContentValues();
        earlier.put("last_update", "2000-01-01 00:00:00");
        RuntimeEnvironment.getApplication().getContentResolver().update(FeedContract.ItemTable.CONTENT_URI, earlier,
                null, null);
        // A truncated body and then a stopped server, whose connection fails, both leave the two
        // stored items in place.
        assertEquals("[title=Newer, title=Older]", fetchRows(channel, "<rss><channel><item>", "title").toString());
        server.stop(0);
        assertEquals("[title=Newer, title=Older]", fetchRows(channel, RSS, "title").toString());
    }
}

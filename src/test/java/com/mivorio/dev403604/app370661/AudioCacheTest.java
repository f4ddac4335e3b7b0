/*
 * Drives AudioCacheService with intent commands under Robolectric, against a loopback HttpServer
 * that serves a bundled WAV asset, or a small HTML page for .html paths, and holds /slow responses
 * halfway until the rest latch opens. A local broadcast receiver records every cache broadcast in
 * heard. await() repeatedly idles the main looper, runs whatever services have been started and
 * scans heard for the wanted action. The tests check the service's queries, a saved and reloaded
 * cache file, cancelling and a changed cache file, then the merge and capacity rules of
 * AudioCacheMap directly.
 */
package com.mivorio.dev403604.app370661;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The download cache: AudioCacheService started with its actions, the services it starts run as
 * the system would, a track and a web page served from loopback; then the rules of AudioCacheMap.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Common prefix of the action, extra and broadcast names; command() and await() build the full
     * names from it.
     */
    private static final String P = "com.mivorio.dev403604.app370661.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order received; it is never cleared within a test, so await() also matches
     * one that arrived before it was called.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Every service controller the test creates, so stop() can destroy each one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * A /slow response waits on this after its first half; stop() also counts it down so a blocked
     * server thread can finish.
     */
    private final CountDownLatch rest = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;
    private FileDownloader downloader;

    @Before
    public void serveAndStart() throws Exception {
        byte[] wav;
        try (InputStream in = context.getAssets().open("audio/tone_a4.wav")) {
            // The asset's available() count is taken as its full size, and the assert checks that
            // one read filled the buffer.
            wav = new byte[in.available()];
            assertEquals(wav.length, in.read(wav));
        }
        // Port 0 lets the system pick a free port; url() reads it back from getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // An .html path gets the page with an HTML content type, and any other path gets the
            // WAV as audio/wav; aWebPageIsRefused relies on that type.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8) : wav;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body goes out in two halves with a flush between, so the client already has
                // the first half while a /slow request waits on rest.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (exchange.getRequestURI().getPath().startsWith("/slow")) rest.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupted wait is wrapped in
                // one.
                throw new IOException(e);
            }
        });
        server.start();
        // Reports external storage as mounted and writable for the service under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(listener, filter);
        // Created but never started by the system; each test calls onStartCommand itself through
        // command().
        service = start(AudioCacheService.class);
    }

    /**
     * LocalBroadcastManager outlives a test: every receiver must go.
     */
    @After
    public void stop() {
        // Released first so a handler still blocked on a /slow request can return before the
        // server stops.
        rest.countDown();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(listener);
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        server.stop(0);
    }

    /**
     * Builds and creates a service without starting it, keeping the controller so stop() can
     * destroy it.
     */
    private <T extends android.app.Service> T start(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        return controller.get();
    }

    private String url(String name) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Action DOWNLOAD with extra FROM_URI, for example, gives the action P +
     * "AudioCache.action.DOWNLOAD" carrying P + "extra.FROM_URI"; start id 1 is passed every time.
     */
    private void command(AudioCacheService target, String action, String extra, String value) {
        target.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /**
     * Runs the services started so far: the downloader on its own thread (a running one takes
     * the next command), the others at once.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        // Takes the intents that startService queued in the shadow application one at a time until
        // none are left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Once a FileDownloader exists, later intents reach that same instance with start id
            // 2, as they would reach a running service.
            if (type == FileDownloader.class && downloader != null) {
                downloader.onStartCommand(intent, 0, 2);
            } else if (type == FileDownloader.class) {
                ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent);
                services.add(controller);
                // The downloader is kept across calls so its work on its own thread can go on and
                // later commands, such as CANCEL, reach it.
                downloader = controller.create().startCommand(0, 1).get();
            } else {
                // Every other started service is treated as an IntentService: its intent is
                // handled synchronously, then the service is destroyed.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            }
        }
    }

    private Intent await(String broadcast) throws Exception {
        // Up to 400 rounds about 10 ms apart, roughly four seconds plus each round's own work,
        // before the test fails.
        for (int i = 0; i < 400; i++) {
            // Idling first runs posted main-thread work, local broadcast delivery among it, before
            // services run and heard is scanned.
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            for (Intent intent : heard) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + broadcast)) return intent;
            }
            Thread.sleep(10);
        }
        fail("no " + broadcast + " broadcast; heard " + heard);
        // Never reached, since fail throws; the compiler still needs a return.
        return null;
    }

    private String download(String url) throws Exception {
        command(service, "DOWNLOAD", "FROM_URI", url);
        return await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadKeepsTheTrackInTheCache() throws Exception {
        // The returned path is the one the DOWNLOADED broadcast names in TO_PATH.
        String path = download(url("tone.wav"));

        assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
        // The stored file must have the full served length, both halves written by the server.
        assertEquals(8044, new File(path).length());
        assertTrue(service.isCached(url("tone.wav")));
        assertEquals(path, service.getFilePath(url("tone.wav")));
        // Besides the file itself, the entry for the URL must report DOWNLOADED.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url("tone.wav")).status);
    }

    @Test
    public void aDownloadOfACachedTrackLeavesNoNotification() throws Exception {
        download(url("tone.wav"));
        // A second DOWNLOAD for a URL that is already cached.
        command(service, "DOWNLOAD", "FROM_URI", url("tone.wav"));

        await("ALREADY_IN_CACHE");
        // The service must have left the foreground, so no download notification stays up.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aWebPageIsRefused() throws Exception {
        // The .html path makes the server answer with text/html, which the ERROR broadcast's FILE
        // extra must name.
        command(service, "DOWNLOAD", "FROM_URI", url("page.html"));

        assertTrue(await("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url("page.html")).status);
        assertFalse(service.isCached(url("page.html")));
        // getFilePath still gives a path for the refused URL, and no file may exist at it.
        assertFalse(new File(service.getFilePath(url("page.html"))).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        String path = download(url("tone.wav"));
        command(service, "DELETE", "FROM_URI", url("tone.wav"));

        // The DELETED broadcast names the same path the download stored.
        assertEquals(path, await("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url("tone.wav")));
        // Deleting keeps the entry in the map but resets its status to READY.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url("tone.wav")).status);
    }

    @Test
    public void saveCacheAndLoadCacheRoundTripTheMap() throws Exception {
        String key = url("episode.mp3");
        // The entry is filled through the map directly, so no download runs and the path need not
        // exist.
        service.cache.setPath(key, "/cache/episode.audio");
        service.cache.setEnabled(key, true);
        service.cache.setSizeAndStatus(key, 1500, CacheItem.CacheStatus.PAUSED);
        command(service, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        // SAVE_CACHE writes under the given name and reports it back in the SAVED broadcast.
        assertEquals("test_cache.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));

        // putCache is called with null for this file name before a second service starts, so that
        // service's entries are expected to come from LOAD_CACHE.
        AudioCacheService.putCache("test_cache.dat", null);
        AudioCacheService restarted = start(AudioCacheService.class);
        command(restarted, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        // Runs any services that LOAD_CACHE started, before the loaded file is made current.
        runStartedServices();
        restarted.setCurrentFile("test_cache.dat", false);

        assertTrue(restarted.isCached(key));
        assertEquals("/cache/episode.audio", restarted.getFilePath(key));
        // Status and size come back exactly as set before saving: PAUSED and 1500.
        assertEquals(CacheItem.CacheStatus.PAUSED, restarted.getItem(key).status);
        assertEquals(1500, restarted.getItem(key).size);
    }

    @Test
    public void cancelStopsTheDownloadAndDropsTheFile() throws Exception {
        // A /slow URL keeps the transfer open halfway until rest is counted down.
        String key = url("slow.wav");
        command(service, "DOWNLOAD", "FROM_URI", key);
        // Starts the FileDownloader that the DOWNLOAD command asked for; its transfer then blocks
        // on the server.
        runStartedServices();
        // CANCEL goes through startService, so the next runStartedServices hands it to the running
        // downloader with start id 2.
        context.startService(new Intent(P + "FileDownloader.action.CANCEL", null, context, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", key));
        runStartedServices();
        // The rest is released only after the cancel was delivered, so the transfer cannot finish
        // first.
        rest.countDown();
        // Polls up to 400 times, 10 ms apart, for CANCELLED, idling the main looper each round so
        // posted updates land.
        for (int i = 0; i < 400 && service.getItem(key).status != CacheItem.CacheStatus.CANCELLED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(key).status);
        // The partly written file must be gone once the download is cancelled.
        assertFalse(new File(service.getFilePath(key)).exists());
        assertFalse(service.isCached(key));
    }

    @Test
    public void aDownloadForTheCacheFileLeftBehindIsMarkedInThatFile() throws Exception {
        String key = url("slow.wav");
        // The download starts while first_cache.dat is the current file.
        service.setCurrentFile("first_cache.dat", false);
        command(service, "DOWNLOAD", "FROM_URI", key);
        runStartedServices();
        // The current file changes while the transfer is still held halfway.
        service.setCurrentFile("second_cache.dat", false);
        rest.countDown();

        assertEquals(key, await("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The finished download is recorded in the file that was current when it began, read back
        // here with capacity 8, and not in the map now current.
        assertTrue(AudioCacheMap.load(context, "first_cache.dat", 8).isCached(key));
        assertFalse(service.isCached(key));
    }

    @Test
    public void mergeKeepsDownloadedCopiesAndCapacityDropsTheLeastRecentlyUsed() throws Exception {
        // Two maps of capacity 8 with no delete callback, to test merging alone.
        AudioCacheMap loaded = new AudioCacheMap(8, null);
        loaded.setEnabled("a", true);
        loaded.setStatus("b", CacheItem.CacheStatus.QUEUED);
        AudioCacheMap live = new AudioCacheMap(8, null);
        live.setStatus("a", CacheItem.CacheStatus.STREAMING);
        live.setEnabled("b", true);
        live.setStatus("c", CacheItem.CacheStatus.ERROR);
        // Each of a and b is enabled in one map only, yet both must count as cached after merging;
        // c, known only to live, comes over with its ERROR status.
        loaded.mergeFrom(live);
        assertTrue(loaded.isCached("a") && loaded.isCached("b"));
        assertEquals(CacheItem.CacheStatus.ERROR, loaded.getStatus("c"));

        List<String> deleted = new ArrayList<>();
        // Capacity 2; the callback records each dropped key with its third argument.
        AudioCacheMap full = new AudioCacheMap(2, (key, fileName, done) -> deleted.add(key + " " + done));
        File first = new File(context.getCacheDir(), "first.audio");
        assertTrue(first.createNewFile());
        full.setPath("first", first.getPath());
        full.setPath("second", "");
        // Reading first makes second the least recently used, so adding third drops second and
        // keeps first.
        full.getItem("first");
        full.setPath("third", "");
        assertTrue(full.contains("first"));
        // With first and third held, fourth makes the map drop first, now the least recently used.
        full.setPath("fourth", "");
        // Only first reached the callback, with true; second, whose path was empty, did not.
        assertEquals("[first true]", deleted.toString());
        // Dropping first also deleted its file on disk.
        assertFalse(first.exists() || full.contains("first") || full.contains("second"));
    }
}

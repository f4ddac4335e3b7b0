/*
 * Drives the Audio600208 player screen opened through the launcher's drawer entry, with an
 * AudioService built by Robolectric and returned to every bind. ShadowMediaPlayer stands in for
 * playback and reports each source as 500 ms long. deliverStartedServices idles the main looper,
 * hands each started intent to the playlist manager, run as an IntentService, or to the shared
 * AudioService, then lays out the track list so its rows exist. The tests cover tapping rows, the
 * transport controls, focus loss, a .pls live stream from a loopback server, the track-info
 * dialog, sharing, the play-mode preference and the soundboard service.
 */
package com.mivorio.dev403604.app370661;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The player screen, opened from the drawer, with its playlist manager and AudioService: started
 * services are handed to them as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private AudioService service;
    private ActivityController<Audio600208> controller;
    private Audio600208 activity;

    @Before
    public void openPlayerFromDrawer() throws Exception {
        // Every source reports a duration of 500 ms and prepares at once; the seek bar maximum and
        // the track end after 600 ms rely on this.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        // The one service instance is created here and handed out for every bind to AudioService,
        // so the screen and deliverStartedServices work on the same object.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        Activity launcher = StartAppTest.startLauncher();
        ((MivorioActivity) launcher).openEntry("Audio600208");
        // The player screen is built from the intent that opening the drawer entry started.
        controller = Robolectric.buildActivity(Audio600208.class, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        // Delivers what the screen started during setup, including the playlist manager run that
        // registers the list.
        deliverStartedServices();
    }

    /**
     * LocalBroadcastManager outlives a test: the screen's receivers must go.
     */
    @After
    public void closePlayer() {
        controller.pause().stop().destroy();
    }

    private void deliverStartedServices() {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Intents are routed by component class name: the playlist manager gets its own
            // IntentService run.
            if (intent.getComponent().getClassName().equals(Audio600208_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio600208_PlaylistManager.class, intent).create().handleIntent().destroy();
            } else {
                // Every other started intent goes to the one AudioService, with start id 1.
                service.onStartCommand(intent, 0, 1);
            }
            // Idles after each intent, because handling one can post work or start further
            // services.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The RecyclerView creates no child rows without a measure and layout pass; an exact 480
        // by 800 pass gives row() rows to find.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private TextView row(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildAt counts laid-out children, so an index matches the track position only while
        // the list sits at its top.
        return list.getChildAt(index).findViewById(android.R.id.text1);
    }

    @Test
    public void listsTheTracksAndPlaysTheOneTapped() {
        assertEquals("Tone A4", row(0).getText().toString());
        assertEquals("Tone E5", row(2).getText().toString());
        ((View) row(1).getParent()).performClick();
        deliverStartedServices();

        assertTrue(service.isPlaying());
        assertEquals("Tone C5", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The seek bar maximum is the 500 ms duration that the media provider reports.
        assertEquals(500, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(((View) row(1).getParent()).isActivated());
        // The very same object must be registered under the id "Audio600208/playlist_164", not
        // merely an equal one.
        assertSame("the manager registers the expanded list", service.getCurrentPlaylist(),
                AudioService.getPlaylist("Audio600208/playlist_164"));
    }

    @Test
    public void controlsFollowThePlaylistRules() {
        ((View) row(0).getParent()).performClick();
        deliverStartedServices();
        activity.findViewById(R.id.next).performClick();
        deliverStartedServices();
        assertEquals("Tone C5", service.getCurrentItem().title);
        activity.findViewById(R.id.prev).performClick();
        deliverStartedServices();
        assertEquals("Tone A4", service.getCurrentItem().title);

        // Advancing 600 ms passes the 500 ms duration, so the first track completes and playback
        // moves on.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        deliverStartedServices();
        assertEquals("a track that ends gives way to the next", "Tone C5", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // One tap on each indicator turns shuffle on and sets repeat to ONE_TRACK.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // With shuffle on, next must go to the index at position 1 of shuffleOrder rather than to
        // the following track.
        int second = service.getCurrentPlaylist().shuffleOrder.get(1);
        activity.findViewById(R.id.next).performClick();
        deliverStartedServices();
        assertEquals(second, service.getCurrentPlaylist().getCurrentIndex());

        // Stop comes from the options menu, after which the play button shows again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        deliverStartedServices();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTrackPausedByACallPlaysOnAfterIt() {
        ((View) row(0).getParent()).performClick();
        deliverStartedServices();
        // Focus is lost with false passed; playback pauses, and regaining focus must resume it.
        service.onFocusLost(false);
        assertFalse(service.isPlaying());
        service.onFocusGained();
        assertTrue(service.isPlaying());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 checks 10 ms apart, idling the main looper between them; the last check
        // asserts.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aLiveStreamTakesTheUrlItsPlsNamesAndResolvesItAgain() throws Exception {
        // The stream stays preparing, so only the resolves run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, -1));
        // The server thread appends while the test thread reads, hence a copy-on-write list.
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            boolean pls = exchange.getRequestURI().getPath().endsWith(".pls");
            // A .pls path gets a playlist whose File1 points at /stream on the same server; any
            // other path gets a short audio body.
            byte[] body = (pls ? "[playlist]\nFile1=" + base + "/stream\n" : "ID3").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", pls ? "audio/x-scpls" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // One LIVE_STREAM track whose path is the .pls URL.
            Playlist live = new Playlist.Builder("Audio600208/playlist_live", "Live").addTracks(
                    new String[]{base + "/live.pls"}, new String[]{"Radio"}, null, new String[]{"LIVE_STREAM"}).build();
            service.setPlaylist(live);
            // A play command naming the playlist by id and its first track.
            service.onStartCommand(new Intent(service.getPlayAction())
                    .putExtra("com.mivorio.dev403604.app370661.extra.PLAYLIST_ID", live.id)
                    .putExtra("com.mivorio.dev403604.app370661.extra.TRACK_INDEX", 0), 0, 1);

            // The current item's path must become the URL that the .pls named.
            waitFor(() -> (base + "/stream").equals(service.getCurrentItem().path));
            // Up to here, the .pls is the only request the server has seen.
            assertEquals("[/live.pls]", requests.toString());
            // Advancing the main looper 15 s lets delayed work run that must make a request to
            // /stream itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            waitFor(() -> requests.contains("/stream"));
        } finally {
            // Stopped in finally so the port is freed even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void trackInfoDialogShowsTheAssetTitle() throws Exception {
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        // A bare menu item with group 6 and id 0 goes straight to onContextItemSelected; the test
        // expects the track-info dialog for Tone A4.
        activity.onContextItemSelected(trackInfo);
        // Blocks until the background tag read ends; idling then runs its completion, which shows
        // the dialog.
        activity.trackInfoTask.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone A4", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // The SHOUTcast line must stay hidden for this track.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shareSendsTheTrack() {
        RoboMenuItem share = new RoboMenuItem(2);
        share.setGroupId(4);
        // A menu item with group 4 and id 2; the test expects a share of the third track, Tone E5.
        activity.onContextItemSelected(share);

        // The share is the next activity the screen started, a plain ACTION_SEND.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone E5", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void preferencesStoreThePlayModeThePlayerReads() {
        shadowOf(activity).clickMenuItem(R.id.preferences);
        // The preferences screen is built from the intent that the menu item started.
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored, the play-mode summary reads "Stream".
        assertEquals("Stream", playMode.getSummary().toString());

        // Setting the value updates both the summary and what loadPlayMode reads back.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.loadPlayMode(activity));
    }

    @Test
    public void soundboardPlaysTheSoundItIsStartedWith() {
        // The soundboard is started with its URL action and a file URI as data.
        Intent play = new Intent("com.mivorio.dev403604.app370661.soundboard.action.URL",
                Uri.parse("file:///sdcard/beep.wav"));
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class, play).create()
                .startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(soundboard.isPlaying());
        assertEquals("file:///sdcard/beep.wav", soundboard.getCurrentItem().path);
        // Playing the sound leaves the player's AudioService idle.
        assertFalse(service.isPlaying());
    }
}

/*
 * Checks, under Robolectric, the rules the audio player is built on: the order Playlist.next walks
 * under each shuffle and repeat mode, how Playlist.Builder turns parallel string arrays into
 * items, how Audio600208_PlaylistManager loads a saved playlist file and judges its age, which
 * actions PlaybackActions allows in each MediaPlayer state, how AudioService plays a URL intent,
 * and how TimeUtils formats durations. The threeTracks and walk helpers build a three-track
 * playlist and record the index reached after each advance. The file test writes through
 * Playlist.Serializer and reads the manager's outcome back from its shared preferences.
 */
package com.mivorio.dev403604.app370661;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The rules the player rests on: playlist order, track-array parsing, the playlist file, the
 * MediaPlayer state table and time formats.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
    /**
     * The application context, used here to write the playlist file and read the manager's
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Passes null for the title, description and type arrays. The two modes are assigned on the
     * builder before build() is called.
     */
    private static Playlist threeTracks(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder("Audio600208/playlist_164", "Tones");
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, null, null, null);
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.build();
    }

    /**
     * Calls next(reason) the given number of times and records getCurrentIndex after each call. A
     * -1 in the result marks an advance that ran past the last track.
     */
    private static int[] walk(Playlist playlist, Playlist.AdvanceReason reason, int steps) {
        int[] visited = new int[steps];
        for (int i = 0; i < steps; i++) {
            playlist.next(reason);
            visited[i] = playlist.getCurrentIndex();
        }
        return visited;
    }

    @Test
    public void playlistOrderFollowsShuffleAndRepeatModes() {
        // Five automatic advances from a new playlist give 0, 1 and 2, then -1 past the end with
        // repeat off, then 0 again. So a playlist at -1 starts over at the first track.
        Playlist off = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals("[0, 1, 2, -1, 0]", Arrays.toString(walk(off, Playlist.AdvanceReason.AUTOMATIC, 5)));
        // A manual advance from the last track wraps to 0 even with repeat off, and moveToPrevious
        // from 0 wraps back to the last index, 2.
        off.setCurrentIndex(2);
        assertEquals("[0]", Arrays.toString(walk(off, Playlist.AdvanceReason.MANUAL, 1)));
        off.moveToPrevious();
        assertEquals(2, off.getCurrentIndex());

        // ONE_TRACK keeps the same track on automatic advances, but a manual advance still moves
        // on to index 1.
        Playlist one = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        assertEquals("[0, 0, 0]", Arrays.toString(walk(one, Playlist.AdvanceReason.AUTOMATIC, 3)));
        assertEquals("[1]", Arrays.toString(walk(one, Playlist.AdvanceReason.MANUAL, 1)));
        // ALL_TRACKS goes from 2 straight back to 0, with no -1 in between.
        Playlist all = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals("[0, 1, 2, 0]", Arrays.toString(walk(all, Playlist.AdvanceReason.AUTOMATIC, 4)));

        // With track 1 current, shuffle() is expected to put 1 at the head of shuffleOrder. The
        // following advances visit the other two tracks in shuffleOrder order and then reach -1.
        Playlist shuffled = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        shuffled.setCurrentIndex(1);
        shuffled.shuffle();
        assertEquals(1, (int) shuffled.shuffleOrder.get(0));
        int[] rest = walk(shuffled, Playlist.AdvanceReason.AUTOMATIC, 3);
        assertEquals(new HashSet<>(Arrays.asList(0, 2)), new HashSet<>(Arrays.asList(rest[0], rest[1])));
        assertEquals((int) shuffled.shuffleOrder.get(2), rest[1]);
        assertEquals(-1, rest[2]);
        // repeatMode is set on the built playlist directly. Advancing from the last shuffled track
        // then wraps to the head of shuffleOrder, which is track 1.
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shuffled.setCurrentIndex(rest[1]);
        assertEquals("[1]", Arrays.toString(walk(shuffled, Playlist.AdvanceReason.AUTOMATIC, 1)));
    }

    @Test
    public void builderParsesTheTrackArrays() {
        // Four paths are paired with only two titles and one description, so later items get empty
        // strings (item 2's title, item 1's description). The padded https path comes back
        // trimmed. An empty type on an https path yields URI, "Live_Stream" yields LIVE_STREAM,
        // and "podcast" on a plain file name yields ASSET.
        Playlist.Builder builder = new Playlist.Builder("Audio600208/playlist_164", "Tones");
        builder.setTracks(new String[]{"audio/a.wav", " https://example.com/b.mp3 ", "http://example.com:8000/live", "c.wav"},
                new String[]{"A", "B"}, new String[]{"first"}, new String[]{"asset", "", "Live_Stream", "podcast"});
        Playlist playlist = builder.build();

        // The owner is expected to be Audio600208's full class name, the same name that prefixes
        // the playlist id.
        assertEquals(Audio600208.class.getName(), playlist.ownerClass);
        assertEquals(4, playlist.size());
        assertEquals(AudioItem.AudioSourceType.ASSET, playlist.getItem(0).type);
        assertEquals("https://example.com/b.mp3", playlist.getItem(1).path);
        assertEquals(AudioItem.AudioSourceType.URI, playlist.getItem(1).type);
        assertEquals(AudioItem.AudioSourceType.LIVE_STREAM, playlist.getItem(2).type);
        assertEquals(AudioItem.AudioSourceType.ASSET, playlist.getItem(3).type);
        assertEquals("first", playlist.getItem(0).description);
        assertEquals("", playlist.getItem(2).title);
        assertEquals("", playlist.getItem(1).description);
    }

    /**
     * A load intent for the test file, carrying a maximum age in milliseconds. For example,
     * 86400000 ms is one day.
     */
    private Intent load(long maxAge) {
        return Audio600208_PlaylistManager.buildLoadIntent(context, "test_playlist.json")
                .putExtra("com.mivorio.dev403604.app370661.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * The manager records its outcome under the key STATUS in its own preferences file. Mode 0 is
     * MODE_PRIVATE.
     */
    private String managerStatus() {
        return context.getSharedPreferences("com.mivorio.dev403604.app370661.Audio600208.PlaylistManager", 0)
                .getString("STATUS", null);
    }

    @Test
    public void playlistFileRoundTripsAndAgesOut() throws Exception {
        // The playlist is saved with SHUFFLE, ALL_TRACKS and index 2, so the round trip covers the
        // shuffle order, the repeat mode and the position.
        Playlist saved = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        saved.setCurrentIndex(2);
        new Playlist.Serializer(saved).save(context, "test_playlist.json");

        // handleIntent runs the service's intent handling on the test thread. So the playlist and
        // the status are already set when it returns.
        Robolectric.buildIntentService(Audio600208_PlaylistManager.class, load(86400000L)).create().handleIntent();
        Playlist loaded = Audio600208_PlaylistManager.getCurrentPlaylist();
        assertEquals("FRESH", managerStatus());
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.isSamePlaylist(saved));

        // Moves the file's timestamp field two days back and writes the file over the old one,
        // making it older than the one-day limit.
        JSONObject file = new JSONObject(NetworkUtils.readText(context.openFileInput("test_playlist.json")));
        file.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        FileOutputStream out = context.openFileOutput("test_playlist.json", Context.MODE_PRIVATE);
        out.write(file.toString().getBytes("UTF-8"));
        out.close();
        Robolectric.buildIntentService(Audio600208_PlaylistManager.class, load(86400000L)).create().handleIntent();
        assertEquals("STALE", managerStatus());
        // The same two-day-old file counts as FRESH when the maximum age is 0.
        Robolectric.buildIntentService(Audio600208_PlaylistManager.class, load(0)).create().handleIntent();
        assertEquals("max age 0 turns the check off", "FRESH", managerStatus());
        // Once the file is deleted, loading reports NOT_FOUND.
        context.deleteFile("test_playlist.json");
        Robolectric.buildIntentService(Audio600208_PlaylistManager.class, load(0)).create().handleIntent();
        assertEquals("NOT_FOUND", managerStatus());
    }

    @Test
    public void playbackActionsFollowTheMediaPlayerStateTable() throws Exception {
        // Registers the source as 500 ms long with no preparation delay, so preparing completes on
        // the next looper run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:///tone.wav"), new ShadowMediaPlayer.MediaInfo(500, 0));
        PlaybackActions player = new PlaybackActions();
        // A new wrapper accepts a data source but not start.
        assertTrue(player.canPerform(PlaybackActions.PlaybackAction.SET_DATA_SOURCE));
        assertFalse(player.canPerform(PlaybackActions.PlaybackAction.START));
        player.setSource("file:///tone.wav");
        // While preparation is pending, both seek and reset are refused.
        player.prepareAsync();
        assertFalse(player.canPerform(PlaybackActions.PlaybackAction.SEEK_TO));
        assertFalse(player.canPerform(PlaybackActions.PlaybackAction.RESET));
        // Idling the main looper delivers the prepared callback, which moves the state to
        // PREPARED.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaybackActions.State.PREPARED, player.state);
        // Pause is refused in PREPARED and allowed only once playback has started.
        assertFalse(player.canPerform(PlaybackActions.PlaybackAction.PAUSE));
        player.start();
        assertTrue(player.isPlaying() && player.canPerform(PlaybackActions.PlaybackAction.PAUSE));
        // After stop, start is refused until the player is prepared again, which is why
        // PREPARE_ASYNC is allowed.
        player.stop();
        assertFalse(player.canPerform(PlaybackActions.PlaybackAction.START));
        assertTrue(player.canPerform(PlaybackActions.PlaybackAction.PREPARE_ASYNC));

        // Firing the error listener moves the state to ERROR. There, position queries are refused
        // but reset is allowed.
        shadowOf(player.mediaPlayer).invokeErrorListener(1, 0);
        assertEquals(PlaybackActions.State.ERROR, player.state);
        assertFalse(player.canPerform(PlaybackActions.PlaybackAction.GET_CURRENT_POSITION));
        assertTrue(player.canPerform(PlaybackActions.PlaybackAction.RESET));
        // After release, the wrapper again accepts a new data source.
        player.release();
        assertTrue(player.canPerform(PlaybackActions.PlaybackAction.SET_DATA_SOURCE));
    }

    @Test
    public void urlActionPlaysTheUrlAndItsTagsNameIt() {
        // Runs AsyncTasks inline on the calling thread, so the tag lookup finishes inside the
        // test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String url = "file:///sdcard/song.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(500, 0));
        // A title tag for the URL, which the service is expected to use as the current item's
        // title.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        Intent play = new Intent("com.mivorio.dev403604.app370661.audio.action.URL", Uri.parse(url));
        // Delivers the URL intent to onStartCommand with flags 0 and start id 1.
        AudioService service = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();
        // Idling lets preparation complete so that playback starts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertEquals(url, service.getCurrentItem().path);
        assertEquals("Song", service.getCurrentItem().title);
    }

    @Test
    public void timesAreMinutesAndSecondsOrHours() {
        // Negative input clamps to 0:00. 65999 ms is cut down to 65 s, shown as 1:05. 3599000 ms
        // stays in m:ss form as 59:59. 3723000 ms is 3723 s, which is one hour, two minutes and
        // three seconds, so it becomes 1:02:03.
        assertEquals("0:00", TimeUtils.formatTime(0));
        assertEquals("0:00", TimeUtils.formatTime(-1));
        assertEquals("1:05", TimeUtils.formatTime(65999));
        assertEquals("59:59", TimeUtils.formatTime(3599000));
        assertEquals("1:02:03", TimeUtils.formatTime(3723000));
    }
}

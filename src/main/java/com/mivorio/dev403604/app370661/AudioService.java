/*
 * Runs audio playback as an Android Service. Start-command intents (play, pause, skip, stop,
 * rewind, URL, resume) are dispatched by onStartCommand to handlers that move a shared
 * playbackState through Stopped, Preparing, Playing and Paused. A playlist item reaches the player
 * through handlePlayIntent, refreshCurrentItem, changeTrack and then syncPlaybackState or
 * prepareCurrentItem, which ends in prepareAsync; onPrepared then starts sound through
 * applyAudioFocusVolume, which also enforces audio focus. Resolve, lookup and track-info tasks
 * update currentItem's title or path asynchronously and re-post themselves on the handler with
 * network-dependent delays. An optional bound cache service receives per-item status and position,
 * and each setPlaybackState call is broadcast locally.
 */
package com.mivorio.dev403604.app370661;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.mivorio.dev403604.app370661.AudioItem.AudioSourceType;
import com.mivorio.dev403604.app370661.CacheItem.CacheStatus;
import com.mivorio.dev403604.app370661.LookupTask.LookupCallback;
import com.mivorio.dev403604.app370661.PlaybackActions.PlaybackAction;
import com.mivorio.dev403604.app370661.ResolveTask.ResolveCallback;

import java.io.IOException;
import java.util.Map;

public class AudioService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, AudioFocusCallback {

    /**
     * Retry caps for title lookups; getMaxRetries and onLookupComplete both pick maxRetriesFast on
     * WiFi and maxRetriesSlow on any other network.
     */
    private static int maxRetriesFast = 3; // Max retries when using WiFi
    private static int maxRetriesSlow = 9; // Max retries when not using WiFi
    /**
     * connectTimeout values are the delay before the next lookup after a successful one, raised to
     * at least 10 s in onLookupComplete; retryDelay values are the delay after an empty result,
     * capped at 60 s.
     */
    private static long connectTimeoutWifi = 20 * 1000; // 20 seconds
    private static long retryDelayWifi = 60 * 1000; // 1 minute
    private static long connectTimeoutMobile = 10 * 1000; // 10 seconds
    private static long retryDelayMobile = 30 * 1000; // 30 seconds
    /**
     * Delays before resolveCallback re-resolves the same path; a zero or negative value turns the
     * re-resolve off.
     */
    private static long prepareDelayWifi = 15 * 1000; // 15 seconds
    private static long prepareDelayMobile = 10 * 1000; // 10 seconds
    /**
     * Id-to-Playlist map shared by every instance in the process; created lazily by
     * registerPlaylist, so getPlaylist returns null until the first registration.
     */
    private static Map<String, Playlist> playlistCache;

    /**
     * Left and right volume used while focus is DUCKED; otherwise applyAudioFocusVolume sets 1.0.
     */
    private final float duckVolume = 0.1f;
    /**
     * Used both for the channel created in onCreate on API 26+ and for every notification builder,
     * so the two must stay the same.
     */
    private final String notificationChannelId = "audio_playback";

    /**
     * Mirrored into currentPlaylist.playerState by setPlaybackState and setPlaylist; some error
     * and skip paths assign it directly, which skips the cache update and the state broadcast.
     */
    protected PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * While LOST, applyAudioFocusVolume pauses instead of starting, so playback needs a successful
     * requestAudioFocus first, or the pre-FROYO branch in onCreate that sets GAINED.
     */
    protected int audioFocusState = AudioFocusState.LOST; // Default to LOST, which pauses playback
    protected AudioFocusHelper audioFocusHelper = null;
    protected AudioAttributes audioAttributes = null;
    protected AudioFocusRequest audioFocusRequest = null;
    /**
     * Null until initPlayer runs and set back to null by releasePlayer(true); accessors check for
     * null before touching it.
     */
    protected PlaybackActions player;
    protected Playlist currentPlaylist;

    private LookupTask lookupTask;
    private TrackInfoLoader urlLoadTask;
    private ResolveTask trackLoadTask;
    /**
     * Key of the most recent lookup; a lookup for a different key, compared case-insensitively,
     * resets retryCount.
     */
    private String lastLookupKey;
    /**
     * Counts consecutive empty lookup results; reset to 0 on a usable result or a new key, and no
     * lookup is started or scheduled once it reaches the network's cap.
     */
    private int retryCount;
    /**
     * preparedSource is the path that reached onPrepared while not paused, preparingSource the
     * path handed to prepareAsync; both are compared after normalizePath, and an empty string
     * means none.
     */
    private String preparedSource;
    private String preparingSource;
    /**
     * Last index sent by broadcastTrackChanged, used to suppress duplicate broadcasts; playUrl
     * sets -2 for a standalone URL.
     */
    private int lastTrackIndex;
    private AudioItem currentItem;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private WifiManager.WifiLock wifiLock;
    private boolean wifiLockNeeded;
    /**
     * pendingSeekPosition is a seek requested before the player could take it, applied by
     * applyAudioFocusVolume; seekTargetPosition is a seek in flight, cleared by onSeekComplete. -1
     * means none for both.
     */
    private int pendingSeekPosition = -1;
    private int seekTargetPosition = -1;
    /**
     * Set by resolve callbacks on status -3 or -1; isNewSource then treats that exact path as not
     * new, which sends resolveSource to startLookup instead of another ResolveTask.
     */
    private volatile String interruptedSource;
    /**
     * errored marks that one prepareAsync failure is being retried; resetPending does the same for
     * an IllegalStateException inside prepareCurrentItem. In both cases a second failure stops
     * with an error.
     */
    private boolean errored;
    private boolean resetPending;
    private boolean cacheEnabled;
    /**
     * cacheBinding is set when bindService is issued and cacheBound once the connection arrives;
     * startCacheService does nothing while either is true.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Set by onCompletion before moving on, so onPrepared reposts the notification with a ticker
     * and then clears it.
     */
    private boolean autoAdvance; // used to track notification text for media players
    /**
     * Playlist id of the item last taken into currentItem; changeTrack shows a fresh foreground
     * notification when it differs, and handlePlayIntent treats a mismatch as a new track.
     */
    private String lastPlaylistId;
    /**
     * Registered while a play intent waits for its playlist; playlistManagerPrefix is the action
     * prefix it listens for and is cleared with it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private String playlistManagerPrefix;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService cacheService;

    /**
     * Bound to the looper of the thread that creates the service, which for a Service is the main
     * thread; every delayed retry and re-resolve is posted here.
     */
    final Handler handler = new Handler();
    /**
     * When audio output becomes noisy, such as a headset being unplugged, a PAUSE intent is fed
     * straight into onStartCommand with IGNORE_PAUSE_IF_STOPPED, so a stopped service does not
     * start preparing.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent i = new Intent("com.mivorio.dev403604.app370661.audio.action.PAUSE", null, context,
                        AudioService.class);
                i.putExtra("com.mivorio.dev403604.app370661.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };
    /**
     * Handles a ResolveTask result for the main play path. An empty result falls back to a lookup
     * of the task's source, a stream URL replaces currentItem.path, and a delayed re-resolve of
     * the same path is scheduled.
     */
    private ResolveCallback resolveCallback = new ResolveCallback() {
        @Override
        public void onResolved(ResolveResult result) {
            // Drops any earlier delayed re-resolve, so at most one is pending.
            cancelPrepareRetry();
            if (result == null || result == ResolveResult.none() ||
                    TextUtils.isEmpty(result.getStreamUrl())) {
                // With no stream URL, the task's own source is handed to startLookup and the task
                // reference is dropped.
                if (trackLoadTask != null) {
                    startLookup(trackLoadTask.getSource());
                    trackLoadTask = null;
                }
                return;
            }

            // Update current item key
            String streamUrl = result.getStreamUrl();
            // The item is rebuilt with the new path when there is no current item or the URL
            // differs from its title; the notification and now-playing text then refresh.
            if (currentItem == null || !streamUrl.equals(currentItem.title)) {
                AudioItem.Builder builder = new AudioItem.Builder(currentItem);
                builder.path = streamUrl;
                currentItem = builder.build();

                updateNotification(getCurrentTitle());
                broadcastNowPlayingChanged();
            }
            trackLoadTask = null;

            // A path marked interrupted by onResolveStatus gets no further re-resolve.
            if (!isNewSource(currentItem.path)) {
                return;
            }

            // 15 s on WiFi, 10 s on any other network.
            long delay = prepareDelayWifi;
            if (!NetworkUtils.isWifi(AudioService.this)) {
                delay = prepareDelayMobile;
            }
            final String key = currentItem.path;
            // A zero or negative delay, or a null path, ends here without scheduling.
            if (key == null || delay <= 0 || !isNewSource(key)) {
                return;
            }

            // Resolve the source again after the delay
            delayedPlayRunnable = new Runnable() {
                @Override
                public void run() {
                    resolveSource(key);
                }
            };
            // Kept in delayedPlayRunnable so cancelPrepareRetry can remove it before it fires.
            handler.postDelayed(delayedPlayRunnable, delay);
        }

        @Override
        public void onResolveStatus(String source, int status) {
            // Statuses -3 and -1 mark the source as interrupted and cancel the pending re-resolve;
            // every other status is ignored.
            if (status == -3 || status == -1) {
                interruptedSource = source;
                cancelPrepareRetry();
            }
        }
    };
    /**
     * Handles a LookupTask result. A usable key becomes the title and clears retryCount; an empty
     * or "unspecified" key may put the fallback in the title and counts one miss. The next lookup
     * of currentItem.path is then scheduled while under the cap.
     */
    private LookupCallback lookupCallback = new LookupCallback() {
        @Override
        public void onLookupComplete(String key, String fallback) {
            boolean wifi = NetworkUtils.isWifi(AudioService.this);
            // Delay after a success: 20 s on WiFi, 10 s otherwise, with 10 s as the floor.
            long delay = wifi ? connectTimeoutWifi : connectTimeoutMobile;
            if (delay < 10 * 1000) {
                delay = 10 * 1000;
            }

            if (TextUtils.isEmpty(key) || "unspecified".equalsIgnoreCase(key)) {
                // The fallback is used only when it is non-empty, not "unspecified" and differs
                // from the current title.
                if (!TextUtils.isEmpty(fallback) && !"unspecified".equalsIgnoreCase(fallback) &&
                        (currentItem == null || !fallback.equals(currentItem.title))) {
                    AudioItem.Builder builder = new AudioItem.Builder(currentItem);
                    builder.title = fallback;
                    currentItem = builder.build();

                    updateNotification(getCurrentTitle());
                    broadcastNowPlayingChanged();
                }
                retryCount++;
                // After a miss the delay becomes 60 s on WiFi or 30 s otherwise, capped at 60 s.
                delay = wifi ? retryDelayWifi : retryDelayMobile;
                if (delay > 60 * 1000) {
                    delay = 60 * 1000;
                }
            } else {
                // Stream info retrieved

                if (currentItem == null || !key.equals(currentItem.title)) {
                    AudioItem.Builder builder = new AudioItem.Builder(currentItem);
                    builder.title = key;
                    currentItem = builder.build();

                    updateNotification(getCurrentTitle());
                    broadcastNowPlayingChanged();
                }
                retryCount = 0;
            }

            // Schedule next retry
            cancelScheduledRetry();
            // Example on WiFi: after the third miss retryCount is 3, equal to maxRetriesFast, so
            // nothing more is scheduled until a new key resets the count.
            int maxRetries = wifi ? maxRetriesFast : maxRetriesSlow;
            if (retryCount < maxRetries) {
                scheduleRetry(currentItem.path, delay);
            }
            // Clearing the task lets startLookup create a new one even for the same key.
            lookupTask = null;
        }
    };
    /**
     * Delayed re-resolve posted by resolveCallback; null when none is pending.
     */
    Runnable delayedPlayRunnable;
    /**
     * Posted 10 or 100 ms after a prepare failure to call prepareCurrentItem again; onDestroy
     * removes it.
     */
    private Runnable prepareRetryRunnable = new Runnable() {
        @Override
        public void run() {
            prepareCurrentItem();
        }
    };
    /**
     * True while a pause was caused by focus loss in applyAudioFocusVolume; onFocusGained resumes
     * such a pause, and the next start sets Playing again and clears the flag.
     */
    private boolean playerPaused;
    /**
     * Delayed lookup posted by scheduleRetry; cancelScheduledRetry removes it.
     */
    private Runnable retryRunnable;
    /**
     * Set from PLAYER_TYPE extras. With value 2 the cache service is enabled, the notification
     * intent carries TRACK_INDEX and getNotificationText leaves out the subtitle.
     */
    int playerType;
    /**
     * A play intent held until its playlist is loaded, through PlaylistManagerReceiver, or until
     * the cache service connects.
     */
    private Intent pendingPlayIntent;
    /**
     * On connect, stores the cache service and replays a held play intent whose playlist id
     * matches the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((LocalServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            // When the ids differ, or no playlist is set yet, the intent stays held for
            // PlaylistManagerReceiver.
            if (pendingPlayIntent != null && currentPlaylist != null) {
                String id = pendingPlayIntent.getStringExtra("com.mivorio.dev403604.app370661.extra.PLAYLIST_ID");
                if (id != null && id.equals(currentPlaylist.id)) {
                    handlePlayIntent(pendingPlayIntent);
                    pendingPlayIntent = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };

    public AudioService() {
    }

    /**
     * Returns AudioItem.empty() instead of null when nothing is selected.
     */
    public final AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        return AudioItem.empty();
    }

    /**
     * A seek not yet applied, or still in flight, takes precedence over the player's position so
     * callers see the target at once; -1 with no player and no seek. Example: seekTo(30000) while
     * Preparing stores 30000, which is returned until the player reports it.
     */
    public final int getCurrentPosition() {
        if (pendingSeekPosition >= 0) {
            return pendingSeekPosition;
        }
        if (seekTargetPosition >= 0) {
            return seekTargetPosition;
        }
        if (player != null) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public final boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    public final boolean isPaused() {
        return player != null && player.state == PlaybackActions.State.PAUSED;
    }

    public final boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True in Playing and Paused.
     */
    public final boolean isActive() {
        return playbackState != PlaybackState.Stopped && playbackState != PlaybackState.Preparing;
    }

    public final boolean isBuffering() {
        return player != null && player.isStreaming();
    }

    /**
     * Only Playing or Paused report a duration: 0 when the wrapper refuses GET_DURATION, -1 in any
     * other state.
     */
    public final int getDuration() {
        if (player != null &&
                (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            player.recordAction(PlaybackAction.GET_DURATION);
            if (player.canPerform(PlaybackAction.GET_DURATION)) {
                return player.mediaPlayer.getDuration();
            }
            return 0;
        }
        return -1;
    }

    public final Playlist.ShuffleMode getShuffleMode() {
        if (currentPlaylist != null) {
            return currentPlaylist.shuffleMode;
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    public final Playlist.RepeatMode getRepeatMode() {
        if (currentPlaylist != null) {
            return currentPlaylist.repeatMode;
        } else {
            return Playlist.RepeatMode.OFF;
        }
    }

    /**
     * Stores the mode on the playlist and turns on native looping for ONE_TRACK when the wrapper
     * allows it; an IllegalStateException from the player is printed and ignored.
     */
    public final void setRepeatMode(Playlist.RepeatMode mode) {
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        if (player != null && player.canPerform(PlaybackAction.SET_LOOPING)) {
            try {
                player.setLooping(mode == Playlist.RepeatMode.ONE_TRACK);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switching to a playlist that isSamePlaylist rejects first stops, destroys the player and
     * gives up focus; the adopted playlist then takes on the current playbackState.
     */
    final void setPlaylist(Playlist playlist) {
        if (currentPlaylist != null && !currentPlaylist.isSamePlaylist(playlist)) {
            setPlaybackState(PlaybackState.Stopped);
            releasePlayer(true);
            updateAudioFocus();
        }
        currentPlaylist = playlist;
        if (currentPlaylist != null) {
            currentPlaylist.playerState = playbackState;
        }
    }

    /**
     * Volume is applied on regain in the Playing state, or when focus loss paused the track, which
     * then resumes. A track paused for another reason stays paused.
     */
    @Override
    public final void onFocusGained() {
        audioFocusState = AudioFocusState.GAINED;
        if (playbackState == PlaybackState.Playing ||
                (playerPaused && playbackState == PlaybackState.Paused)) {
            applyAudioFocusVolume();
        }
    }

    /**
     * Focus loss only acts when something is playing; DUCKED lowers the volume and LOST pauses,
     * both through applyAudioFocusVolume.
     */
    @Override
    public final void onFocusLost(boolean canDuck) {
        audioFocusState = canDuck ? AudioFocusState.DUCKED : AudioFocusState.LOST;
        if (player != null && player.isPlaying()) {
            applyAudioFocusVolume();
        }
    }

    /**
     * Waits for the playlist manager's answer to the held play intent, then unregisters itself.
     * LOADED with a held intent, NOT_LOADED and ERROR end the wait; SAVED and EXPANDED leave the
     * receiver registered.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts after unregisterPlaylistReceiver cleared the prefix, and those
            // for another manager's prefix.
            if (playlistManagerPrefix == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null || !action.startsWith(playlistManagerPrefix)) {
                return;
            }

            if (action.endsWith("broadcast.PLAYLIST_LOADED")) {
                if (pendingPlayIntent == null) {
                    return;
                }
                String id = intent.getStringExtra("com.mivorio.dev403604.app370661.PlaylistManager.extra.PLAYLIST_ID");
                if (id != null) {
                    // If the id is missing from the static cache, the current playlist is left
                    // unchanged before the intent is replayed.
                    Playlist play = AudioService.getPlaylist(id);
                    if (play != null) {
                        setPlaylist(play);
                    }
                }
                // The intent is replayed now unless a cache bind is still in flight; in that case
                // it stays held and the cache connection replays it once connected.
                if (cacheBound || !cacheBinding) {
                    handlePlayIntent(pendingPlayIntent);
                    pendingPlayIntent = null;
                }
            } else if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                pendingPlayIntent = null;
            } else if (action.endsWith("broadcast.PLAYLIST_EXPANDED")) {
                // Unused
                return;
            } else if (action.endsWith("broadcast.PLAYLIST_SAVED")) {
                // Unused
                return;
            } else if (action.endsWith("broadcast.ERROR")) {
                String statusName = intent.getStringExtra("com.mivorio.dev403604.app370661.PlaylistManager.extra.STATUS");
                // Whatever the status, the held intent is dropped below; the switch cases take no
                // action.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:

                            break;
                        case ERROR_LOADING:

                            break;
                        case ERROR_EXPANDING:

                            break;
                    }
                }
                pendingPlayIntent = null;
            } else {
                return;
            }

            // Reached for LOADED with a held intent, NOT_LOADED and ERROR.
            unregisterPlaylistReceiver();

        }
    }

    /**
     * Safe to call twice; clearing the prefix also makes a late broadcast to the old receiver
     * return early.
     */
    private void unregisterPlaylistReceiver() {
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
            playlistManagerPrefix = null;
        }
    }

    /**
     * The first call creates the wrapper, sets a partial wake lock so the CPU keeps running during
     * playback, and makes this service every player listener. Later calls reset the wrapper for
     * reuse, or release it when reset is not allowed in its state.
     */
    private void initPlayer() {
        if (player == null) {
            player = new PlaybackActions();
            player.recordAction(PlaybackAction.SET_WAKE_MODE);
            player.mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.completionListener = this;
            player.errorListener = this;
            player.preparedListener = this;
            player.seekCompleteListener = this;
            // Seek-complete and info listeners are set on the wrapper and also directly on the
            // MediaPlayer.
            player.mediaPlayer.setOnSeekCompleteListener(this);
            player.infoListener = this;
            player.mediaPlayer.setOnInfoListener(this);
        } else {
            if (player.canPerform(PlaybackAction.RESET)) {
                player.reset();
            } else {
                player.release();
            }
        }
    }

    protected void cancelScheduledRetry() {
        if (retryRunnable != null) {
            handler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
    }

    /**
     * Posts a delayed lookup of key; a null key or non-positive delay schedules nothing. Callers
     * cancel any earlier runnable first, because this overwrites retryRunnable.
     */
    protected void scheduleRetry(final String key, long delay) {
        if (key == null || delay <= 0) {
            return;
        }
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                startLookup(key);
            }
        };
        handler.postDelayed(retryRunnable, delay);
    }

    /**
     * Starts a LookupTask unless one for the same key, compared case-insensitively, is running; a
     * task for another key loses its callback and is cancelled, so its late result cannot reach
     * lookupCallback.
     */
    protected void startLookup(String key) {
        if (key == null) {
            return;
        }

        boolean scheduleRetry = true;
        if (lookupTask != null) {
            scheduleRetry = !key.equalsIgnoreCase(lookupTask.getQuery());
            if (scheduleRetry) {
                lookupTask.callback = null;
                lookupTask.cancel(true);
                lookupTask = null;
                retryCount = 0;
            }
        }

        if (scheduleRetry) {
            if (!key.equalsIgnoreCase(lastLookupKey)) {
                retryCount = 0;
            }

            lastLookupKey = key;
            int maxRetries = getMaxRetries(this);
            // At or above the retry cap no task is started.
            if (retryCount < maxRetries) {
                // Lookup timeout: 15 s on WiFi, 240 s otherwise.
                long timeout = NetworkUtils.isWifi(this) ? 15000L : 240000L;
                lookupTask = new LookupTask(lookupCallback, timeout);
                lookupTask.execute(key);
            }
        }
    }

    private static int getMaxRetries(Context context) {
        if (NetworkUtils.isWifi(context)) {
            return maxRetriesFast;
        }
        return maxRetriesSlow;
    }

    /**
     * Restarts playback from Paused. changeItem reloads currentItem from the playlist; if sameItem
     * is false or no item is found, it goes through select-and-change instead. Otherwise focus is
     * requested, the state becomes Playing and applyAudioFocusVolume starts the player.
     */
    private void resumePlayback(boolean changeItem, boolean sameItem) {
        if (currentPlaylist == null) {
            ensureTrackSelected();
            refreshCurrentItem();
            return;
        }

        if (changeItem) {
            lastPlaylistId = currentPlaylist.id;
            currentItem = currentPlaylist.getCurrentItem();
            if (!sameItem || currentItem == null) {
                ensureTrackSelected();
                refreshCurrentItem();
                return;
            }

            // For an item whose cache entry reports cached, a running lookup for some other key is
            // cancelled while retries remain.
            if (currentItem.cacheEntry.isCached()) {
                int maxRetries = getMaxRetries(this);
                if (retryCount < maxRetries && lookupTask != null &&
                        !lookupTask.getQuery().equals(currentItem.path)) {
                    cancelLookup();
                }
            } else if (currentItem.title != null && currentItem.title.length() > 0) {
                broadcastNowPlayingChanged();
            }
        }

        requestAudioFocus();

        setPlaybackState(PlaybackState.Playing);
        showNotification(
                getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")",
                null);

        applyAudioFocusVolume();
    }

    protected void cancelLookup() {
        cancelScheduledRetry();
        if (lookupTask != null) {
            lookupTask.cancel(true);
            lookupTask = null;
        }
    }

    /**
     * With a playlist, advances manually and re-evaluates the item; without one, stops with an
     * error.
     */
    private void playNextOrFail() {
        if (currentPlaylist != null) {
            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
            refreshCurrentItem();
        } else {
            lastPlaylistId = null;
            stopWithError(getString(R.string.error_nothing_to_play));
        }
    }

    /**
     * Uses the title, falling back to the path; an item with no path shows the no-track string
     * even if it has a title.
     */
    final String getCurrentTitle() {
        if (currentItem == null || TextUtils.isEmpty(currentItem.path)) {
            return getString(R.string.no_track);
        }
        String title = currentItem.title;
        if (title == null || "".equals(title)) {
            title = currentItem.path;
        }
        return title;
    }

    /**
     * A new source starts one ResolveTask, skipping a duplicate for the source already resolving;
     * an interrupted source gets a lookup instead. Null is ignored.
     */
    protected final void resolveSource(String source) {
        if (source == null) {
            return;
        }

        if (isNewSource(source)) {
            if (trackLoadTask != null && source.equals(trackLoadTask.getSource())) {
                return;
            }
            trackLoadTask = new ResolveTask(resolveCallback);
            if (trackLoadTask != null) {
                trackLoadTask.execute(source);
            }
        } else {
            startLookup(source);
        }
    }

    /**
     * False for null and for the source last reported interrupted; compared exactly, without
     * normalizePath.
     */
    final boolean isNewSource(String source) {
        return source != null && !source.equals(interruptedSource);
    }

    /**
     * True when the pending prepare is for the current item's path, comparing normalized paths.
     */
    private boolean isPreparingCurrent() {
        return currentItem != null && !TextUtils.isEmpty(preparingSource) &&
                AudioItem.normalizePath(preparingSource).equals(AudioItem.normalizePath(currentItem.path));
    }

    private boolean isPreparingPlayer() {
        return player != null && player.state == PlaybackActions.State.PREPARING;
    }

    /**
     * Broadcasts the playlist index only when it differs from the last one sent.
     */
    private void notifyTrackIndexChanged() {
        if (currentPlaylist == null) {
            return;
        }
        int trackIndex = currentPlaylist.getCurrentIndex();
        if (trackIndex != lastTrackIndex) {
            lastTrackIndex = trackIndex;
            broadcastTrackChanged(trackIndex);
        }
    }

    /**
     * Dropping the builder makes the next show or post build it afresh.
     */
    private void cancelNotification() {
        notificationManager.cancel(getNotificationId());
        notificationBuilder = null;
    }

    private boolean isPlayerActive() {
        return player != null && (player.isPlaying() || player.isActive());
    }

    private boolean isCurrentItemCached() {
        return currentItem != null && currentItem.cacheEntry != null &&
                currentItem.cacheEntry.isCached();
    }

    /**
     * Starts the cache service and binds to it; the connection callback later sets cacheBound and
     * cacheService. Starting as well as binding keeps the service running after an unbind.
     */
    private void startCacheService() {
        if (cacheBound || cacheBinding) {
            return;
        }
        cacheBinding = true;
        Intent startIntent = new Intent("com.mivorio.dev403604.app370661.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
        startService(startIntent);
        bindService(startIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    /**
     * Only an established connection is unbound; a bind still in flight leaves cacheBinding set.
     */
    private void stopCacheService() {
        if (!cacheBound) {
            return;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        cacheBinding = false;
        cacheService = null;
    }

    /**
     * Builds the tap intent to the playlist's owner activity and puts the service in the
     * foreground with it; postNotification builds the same notification but only re-posts it.
     * Without a playlist nothing is shown, and an owner class that cannot be loaded is printed and
     * skipped.
     */
    private void showNotification(String text, String ticker) {
        if (currentPlaylist == null) {
            return;
        }
        String className = currentPlaylist.ownerClass;
        try {
            Class<?> activityClass = Class.forName(className);
            Intent notificationIntent = new Intent(this, activityClass);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // TRACK_INDEX is added for player type 2 or an owner class ending in "_Episode".
            if (playerType == 2 || className.endsWith("_Episode")) {
                notificationIntent.putExtra("TRACK_INDEX", currentPlaylist.getCurrentIndex());
            }
            notificationIntent.putExtra("fromNotification", true);
            PendingIntent contentIntent = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(notificationIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // The builder is reused between calls, so only the text, ticker and intent change.
            if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                        .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                        .setOngoing(true)
                        .setCategory("transport")
                        .setPriority(NotificationCompat.PRIORITY_LOW);
            }
            notificationBuilder
                    .setTicker(ticker)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(text)
                    .setContentIntent(contentIntent);
            Notification notification = notificationBuilder.build();

            // Using the same id replaces the notification already shown.
            startForeground(getNotificationId(), notification);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Plays a standalone URL outside any playlist item: the index is set to -2, which is also
     * written into a current playlist, and the item is prepared directly.
     */
    private void playUrl(String source, String key, String title) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = source;
        builder.path = key;
        builder.title = title;
        builder.type = AudioSourceType.URI;
        currentItem = builder.build();

        setTrackIndex(-2);

        requestAudioFocus();

        prepareCurrentItem();
    }

    /**
     * An empty or null message skips the toast but is still broadcast.
     */
    private void stopWithError(String error) {
        if (error != null && error.length() > 0) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
        setPlaybackState(PlaybackState.Stopped);
        releasePlayer(true);
        updateAudioFocus();

        broadcastError(error);
    }

    private void broadcastError(String error) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev403604.app370661.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev403604.app370661.extra.ERROR_MESSAGE", error);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Turns currentItem into a prepareAsync call and returns early when the same path is already
     * preparing with no pending reset or error. Assets open under the playlist folder, cached
     * paths play from the cache service's file, others stream by path. An IllegalStateException is
     * retried once after 100 ms with the player reset; a second one, a bad argument or an I/O
     * error stops with an error.
     */
    final void prepareCurrentItem() {
        notifyTrackIndexChanged();

        if (playbackState == PlaybackState.Preparing && !resetPending && !errored &&
                isPreparingCurrent() && isPreparingPlayer()) {
            return;
        }

        // Clearing both first means a failure below leaves no source recorded.
        preparingSource = preparedSource = "";

        if (currentItem == null) {
            stopWithError(getString(R.string.no_track));
            return;
        }

        requestAudioFocus();

        try {
            String source = currentItem.path;
            if (source == null) {
                stopWithError(getString(R.string.error_current_item_has_no_file));
                return;
            }
            // Read before initPlayer so the wifi lock decision below matches this item.
            wifiLockNeeded = currentItem.needsWifiLock();
            initPlayer();

            // API 21+ uses AudioAttributes; older releases use the legacy stream type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                player.setAudioAttributes(getAudioAttributes());
            } else {
                player.setLegacyStreamType();
            }
            if (currentItem.isAsset()) {
                // Example: folder "album" and path "01.mp3" open asset "album/01.mp3"; a null or
                // empty folder uses the path as it is.
                String basePath = currentPlaylist != null ? currentPlaylist.folder : "";
                String assetPath = source;
                if (basePath != null && !"".equals(basePath)) {
                    assetPath = basePath + "/" + source;
                }
                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                try {
                    player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
                            assetFileDescriptor.getLength());
                } finally {
                    // Closed in finally, even when setDataSource throws.
                    assetFileDescriptor.close();
                }
            } else {
                if (cacheService != null && cacheService.isCached(source)) {
                    String path;
                    // JELLY_BEAN and later play the cache file path; earlier releases play the
                    // temp path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        path = cacheService.getFilePath(source);
                    } else {
                        path = cacheService.getTempPath(source);
                    }
                    player.setSource(path);
                    cacheService.setItemStatus(source, CacheStatus.PLAYING);
                } else {
                    player.setSource(source);
                    if (cacheService != null) {
                        cacheService.setItemStatus(source, CacheStatus.STREAMING);
                    }
                }

                // An item whose cache entry reports cached also starts resolving its source, which
                // may later replace the path or title.
                if (currentItem.cacheEntry.isCached()) {
                    resolveSource(source);
                }
            }

            setPlaybackState(PlaybackState.Preparing);
            showNotification(
                    getCurrentTitle() + " (" + getString(R.string.audio_notification_loading) + ")",
                    null);

            preparingSource = source;
            // preparingSource is set before prepareAsync so isPreparingCurrent matches it while
            // onPrepared is pending; resetPending clears once a prepare has been issued.
            player.prepareAsync();
            resetPending = false;

            // The lock is not reference-counted (see onCreate), so one release drops it however
            // often it was acquired; an UnsupportedOperationException from it is printed and
            // ignored.
            try {
                if (wifiLockNeeded) {
                    wifiLock.acquire();
                } else if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        } catch (IllegalStateException e) {
            // First failure: schedule prepareRetryRunnable, then reset or release the player. The
            // retry comes back here, and the early return above does not apply because
            // resetPending is true.
            if (!resetPending) {
                resetPending = true;
                handler.postDelayed(prepareRetryRunnable, 100);
                if (player.canPerform(PlaybackAction.RESET)) {
                    try {
                        // The reset task belongs to this player
                        player.getResetTask();
                        player.reset();
                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                        player.release();
                        // Direct assignment skips setPlaybackState, so no state broadcast or cache
                        // update happens here.
                        playbackState = PlaybackState.Stopped;
                    }
                } else {
                    player.release();
                    playbackState = PlaybackState.Stopped;
                }
            } else {
                // Second consecutive failure: clear the flag and give up.
                resetPending = false;
                e.printStackTrace();
                stopWithError(getString(R.string.audio_stream_error));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            stopWithError(getString(R.string.error_accessing_audio_file));
        } catch (IOException e) {
            e.printStackTrace();
            stopWithError(getString(R.string.error_accessing_audio_file));
        }
    }

    /**
     * Seeks now when the player is Playing or Paused and allows it; otherwise the position waits
     * in pendingSeekPosition for applyAudioFocusVolume.
     */
    public final void seekTo(int position) {
        if (player != null && player.canPerform(PlaybackAction.SEEK_TO) &&
                (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            player.seekTo(position);
        } else {
            // Seek once playback starts
            pendingSeekPosition = position;
        }
    }

    /**
     * Main play entry point. An intent for a playlist other than the current one shows a loading
     * notification, holds the intent, listens for the manager's broadcasts and fires its load
     * intent, then returns; the intent is replayed once the playlist arrives. Otherwise it records
     * position, index and player type, clears error flags and, by playbackState, resumes, changes
     * track or prepares.
     */
    void handlePlayIntent(Intent intent) {

        int playerTypeExtra;
        String playlistId = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.PLAYLIST_ID");
        if (playlistId != null && (currentPlaylist == null || !playlistId.equals(currentPlaylist.id))) {
            String managerPrefix = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.PLAYLIST_MANAGER_PREFIX");
            PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev403604.app370661.extra.PLAYLIST_LOAD_INTENT");
            // Without both a manager prefix and a load intent, the request ends at the return
            // below.
            if (managerPrefix != null && loadIntent != null) {
                String title = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.TITLE");
                String loading = title != null ? title + " (" + getString(R.string.audio_notification_loading) + ")" :
                        "(" + getString(R.string.audio_notification_loading) + ")";
                showNotification(loading, null);

                playerTypeExtra = intent.getIntExtra("com.mivorio.dev403604.app370661.extra.PLAYER_TYPE", -1);
                if (playerTypeExtra != -1) {
                    playerType = playerTypeExtra;
                    setCacheEnabled(playerTypeExtra == 2);
                }

                pendingPlayIntent = intent;

                // Start listening for playlist load broadcasts
                if (managerPrefix != null) {
                    // A receiver for another prefix is replaced, so only one manager is heard at a
                    // time.
                    if (playlistManagerReceiver != null && !managerPrefix.equals(playlistManagerPrefix)) {
                        unregisterPlaylistReceiver();
                    }
                    if (playlistManagerReceiver == null) {
                        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
                        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                        filter.addAction(managerPrefix + "broadcast.PLAYLIST_SAVED");
                        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
                        filter.addAction(managerPrefix + "broadcast.ERROR");
                        filter.addCategory(Intent.CATEGORY_DEFAULT);

                        playlistManagerReceiver = new PlaylistManagerReceiver();
                        if (playlistManagerReceiver != null) {
                            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
                            playlistManagerPrefix = managerPrefix;
                        }
                    }
                }

                // Start loading playlist
                try {
                    // A cancelled load intent drops the pending request, removes the receiver
                    // and stops with an error.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlayIntent = null;
                    unregisterPlaylistReceiver();
                    stopWithError(getString(R.string.error_nothing_to_play));
                }
            }
            return;
        }

        // Passes the current position to setItemSize for the current path before anything changes.
        if (cacheService != null && currentItem != null &&
                isPlayerActive() && player.canPerform(PlaybackAction.GET_CURRENT_POSITION) &&
                cacheService.containsItem(currentItem.path)) {
            cacheService.setItemSize(currentItem.path, player.getCurrentPosition());
        }

        int index = intent.getIntExtra("com.mivorio.dev403604.app370661.extra.TRACK_INDEX", -1);
        // A SEEK_TO of 0 or less leaves pendingSeekPosition untouched.
        int position = intent.getIntExtra("com.mivorio.dev403604.app370661.extra.SEEK_TO", 0);
        playerTypeExtra = intent.getIntExtra("com.mivorio.dev403604.app370661.extra.PLAYER_TYPE", -1);
        if (playerTypeExtra != -1) {
            playerType = playerTypeExtra;
            setCacheEnabled(playerTypeExtra == 2);
        }
        if (position > 0) {
            pendingSeekPosition = position;
        }

        requestAudioFocus();
        errored = false;
        resetPending = false;

        // A prepare running for something other than the playlist's current item is abandoned, so
        // the code below prepares afresh. A prepare for the same key, compared after normalizePath,
        // keeps running.
        if (playbackState == PlaybackState.Preparing && player != null) {
            boolean changed = true;
            if (currentPlaylist != null && currentPlaylist.getCurrentItem() != null &&
                    !TextUtils.isEmpty(preparingSource) && AudioItem.normalizePath(preparingSource)
                    .equals(AudioItem.normalizePath(currentPlaylist.getCurrentItem().path))) {
                changed = false;
            }
            if (changed) {
                player.release();
                playbackState = PlaybackState.Stopped;
            }
        }

        // itemChanged becomes true when the requested index holds an item isSame accepts as the
        // current one; it stays false with no index.
        boolean itemChanged = false;
        if (index != -1 && currentPlaylist != null) {
            AudioItem item = currentPlaylist.getItem(index);
            if (AudioItem.isSame(currentItem, item)) {
                itemChanged = true;
            }
        }

        // indexChanged becomes true with no index or when the requested index is already current.
        boolean indexChanged = false;
        if (index == -1 || currentPlaylist != null && currentPlaylist.getCurrentIndex() == index) {
            indexChanged = true;
        }
        if (currentPlaylist != null && index != -1) {
            setTrackIndex(index);
        }

        // From Paused with no index or a matching item, resume. If the matching item's index was
        // not already current and it is not cached, the player first seeks to the requested
        // position, 0 by default, and that position is broadcast.
        if (playbackState == PlaybackState.Paused && currentItem != null && (index == -1 || itemChanged)) {
            if (itemChanged && !indexChanged && !isCurrentItemCached() && player != null &&
                    player.canPerform(PlaybackAction.SEEK_TO) && position >= 0) {
                player.seekTo(position);
                broadcastPositionChanged(position);
            }
            resumePlayback(index != -1, itemChanged);
            return;
        }

        // From Playing, a request without an index is ignored; with one, the same seek rule
        // applies and changeTrack switches or keeps the track.
        if (playbackState == PlaybackState.Playing) {
            if (index != -1) {
                if (itemChanged && !indexChanged && !isCurrentItemCached() && player != null &&
                        player.canPerform(PlaybackAction.SEEK_TO) && position >= 0) {
                    player.seekTo(position);
                    broadcastPositionChanged(position);
                }
                changeTrack(itemChanged);

                // Sets Playing again only if changeTrack left it so, which rebroadcasts the state.
                if (playbackState == PlaybackState.Playing) {
                    setPlaybackState(PlaybackState.Playing);
                }
            }
            return;
        }

        // Paused with a different index or no current item acts only if the playlist or its
        // current item differs from currentItem; Stopped and Preparing skip this block and go on
        // to select and change the track.
        if (playbackState != PlaybackState.Stopped && playbackState != PlaybackState.Preparing) {
            boolean newTrack = false;
            if (currentPlaylist != null && currentItem != null) {
                AudioItem item = currentPlaylist.getCurrentItem();
                if ((lastPlaylistId != null && !lastPlaylistId.equals(currentPlaylist.id)) ||
                        !currentItem.equals(item)) {
                    newTrack = true;
                }
            }

            if (!newTrack) {
                return;
            }
        }

        ensureTrackSelected();
        refreshCurrentItem();
    }

    /**
     * A playlist with no selection (-1) is advanced once so the first track is chosen.
     */
    private void ensureTrackSelected() {
        if (currentPlaylist != null && currentPlaylist.getCurrentIndex() == -1) {
            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
        }
    }

    /**
     * Re-reads the playlist's current item and lets changeTrack decide whether it is the same one;
     * without a playlist the flag is false.
     */
    private void refreshCurrentItem() {
        final boolean currentItemUnchanged = currentPlaylist != null &&
                AudioItem.isSame(currentItem, currentPlaylist.getCurrentItem());
        changeTrack(currentItemUnchanged);
    }

    /**
     * There are three outcomes. A different item cancels pending lookups and loads, then prepares
     * from scratch. An item that isSame accepts but equals rejects keeps the player and
     * refreshes the notification and metadata. An identical item only syncs the player state.
     */
    private void changeTrack(final boolean currentItemUnchanged) {
        if (currentPlaylist == null) {
            lastPlaylistId = null;
            stopWithError(getString(R.string.error_nothing_to_play));
            return;
        }

        // itemChanged is also true when currentItem is null or not equal to the playlist's item,
        // even if isSame accepted it.
        boolean itemChanged = !currentItemUnchanged;
        if (itemChanged || (currentItem == null || !currentItem.equals(currentPlaylist.getCurrentItem()))) {
            itemChanged = true;
        }

        currentItem = currentPlaylist.getCurrentItem();
        if (currentItem == null) {
            lastPlaylistId = null;
            stopWithError(getString(R.string.no_current_track));
            return;
        }

        // Compares with the id stored before this call, then records the current id.
        boolean samePlaylist = lastPlaylistId != null && lastPlaylistId.equals(currentPlaylist.id);
        lastPlaylistId = currentPlaylist.id;

        // A playlist switch puts the service in the foreground with a fresh notification.
        if (!samePlaylist) {
            showNotification(
                    getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")",
                    null);
        }

        // Cancelling lookups and loads first keeps stale callbacks from overwriting the new item's
        // title or path.
        if (!currentItemUnchanged) {
            cancelLookup();
            cancelLoad();
            cancelPendingTrackLoad();
            prepareCurrentItem();
        } else if (itemChanged) {
            postNotification(getCurrentTitle());
            // Cached entries resolve their source, titled items rebroadcast their text, untitled
            // ones fetch metadata.
            if (currentItem.cacheEntry.isCached()) {
                resolveSource(currentItem.path);
            } else if (currentItem.title != null && currentItem.title.length() != 0) {
                broadcastNowPlayingChanged();
            } else {
                resolveMetadata();
            }
            syncPlaybackState();
        } else {
            syncPlaybackState();
        }
    }

    /**
     * The player is reused only when the prepared source matches the current key after
     * normalizePath; otherwise the item is prepared again. The early return skips
     * notifyTrackIndexChanged because prepareCurrentItem announces the index itself.
     */
    private void syncPlaybackState() {
        boolean samePlayer = currentItem != null && preparedSource != null && preparedSource.length() != 0 &&
                AudioItem.normalizePath(preparedSource).equals(AudioItem.normalizePath(currentItem.path));
        if (playbackState == PlaybackState.Playing && isPlaying() && samePlayer) {
            requestAudioFocus();
            setPlaybackState(PlaybackState.Playing);
        } else if (playbackState == PlaybackState.Paused && isPaused() && samePlayer) {
            resumePlayback(false, true);
        } else if (playbackState == PlaybackState.Preparing && player != null &&
                player.state == PlaybackActions.State.PREPARING && isPreparingCurrent()) {
            requestAudioFocus();
        } else {
            prepareCurrentItem();
            return;
        }

        notifyTrackIndexChanged();
    }

    /**
     * Drops a pending delayed re-resolve as well as the running ResolveTask.
     */
    private void cancelPendingTrackLoad() {
        cancelPrepareRetry();
        if (trackLoadTask != null) {
            trackLoadTask.cancel(true);
            trackLoadTask = null;
        }
    }

    protected final void cancelPrepareRetry() {
        if (delayedPlayRunnable != null) {
            handler.removeCallbacks(delayedPlayRunnable);
            delayedPlayRunnable = null;
        }
    }

    /**
     * Turns the focus state into sound. LOST pauses a playing player, stores its position with the
     * cache service and marks the pause as focus-caused. Otherwise it sets duck or full volume,
     * applies ONE_TRACK looping, hands over a pending seek, starts a stopped player, and starts a
     * resolve or metadata fetch for the item.
     */
    final void applyAudioFocusVolume() {
        if (player == null) {
            return;
        }

        if (audioFocusState == AudioFocusState.LOST) {
            if (player.isPlaying()) {
                player.pause();
                if (cacheService != null && currentItem != null && player.canPerform(PlaybackAction.GET_CURRENT_POSITION)) {
                    cacheService.setItemSize(currentItem.path, player.getCurrentPosition());
                }
                playerPaused = true;
                setPlaybackState(PlaybackState.Paused);
                postNotification(
                        getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            }
            return;
        }
        if (audioFocusState == AudioFocusState.DUCKED) {
            if (player.canPerform(PlaybackAction.SET_VOLUME)) {
                player.setVolume(duckVolume, duckVolume);
            }
        } else {
            if (player.canPerform(PlaybackAction.SET_VOLUME)) {
                player.setVolume(1.0f, 1.0f);
            }
        }

        if (currentPlaylist != null && player.canPerform(PlaybackAction.SET_LOOPING)) {
            player.setLooping(currentPlaylist.repeatMode == Playlist.RepeatMode.ONE_TRACK);
        }

        // The seek is skipped when the player already sits at that position, but the pending value
        // is consumed either way. Example: pending 30000 with the player at 0 sets
        // seekTargetPosition to 30000 until onSeekComplete.
        if (pendingSeekPosition != -1) {
            if (player.canPerform(PlaybackAction.SEEK_TO) &&
                    player.getCurrentPosition() != pendingSeekPosition) {
                seekTargetPosition = pendingSeekPosition;
                player.seekTo(pendingSeekPosition);
            }
            pendingSeekPosition = -1;
        }

        if (!player.isPlaying() && player.canPerform(PlaybackAction.START)) {
            player.start();
            // Only a focus-caused pause sets Playing here; other callers set Playing themselves.
            if (playerPaused) {
                setPlaybackState(PlaybackState.Playing);
                postNotification(
                        getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                playerPaused = false;
            }
        }

        if (currentItem != null) {
            if (currentItem.cacheEntry.isCached()) {
                resolveSource(currentItem.path);
            } else if (currentItem.title == null || currentItem.title.length() == 0) {
                resolveMetadata();
            }
        }
    }

    /**
     * Fetches a display title for currentItem: assets through AssetTrackLoader on a file
     * descriptor, other paths through UrlTrackLoader. The task is held in urlLoadTask so
     * cancelLoad can stop it; an empty result just clears it.
     */
    protected void resolveMetadata() {
        TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                if (trackInfo == null || trackInfo == TrackInfo.none()) {
                    urlLoadTask = null;
                    return;
                }
                AudioItem.Builder builder = new AudioItem.Builder(currentItem);
                // The new title comes from the info's key field.
                builder.title = trackInfo.key;
                currentItem = builder.build();

                updateNotification(getCurrentTitle());
                broadcastNowPlayingChanged();
                urlLoadTask = null;
            }
        };

        if (currentItem.isAsset()) {
            AssetTrackLoader loader = new AssetTrackLoader(trackInfoCallback);
            urlLoadTask = loader;
            try {
                String fileName = currentItem.path;
                // The same folder prefix rule as prepareCurrentItem builds the asset name; an
                // IOException clears the task.
                String basePath = currentPlaylist != null ? currentPlaylist.folder : "";
                if (basePath != null && !"".equals(basePath)) {
                    fileName = basePath + "/" + fileName;
                }
                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                loader.execute(assetFileDescriptor);
            } catch (IOException e) {
                e.printStackTrace();
                urlLoadTask = null;
            }
        } else {
            UrlTrackLoader loader = new UrlTrackLoader(trackInfoCallback);
            urlLoadTask = loader;
            loader.execute(currentItem.path);
        }
    }

    final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public final PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * Stores the state, mirrors it into the playlist, reports it to the cache service and
     * broadcasts it. For Playing, an unprepared player reports STREAMING when streaming, otherwise
     * attaches the cache directory once and reports PLAYING; with no player, a wifi-lock item not
     * yet cached reports STREAMING. Paused also records the current position when readable.
     */
    protected final void setPlaybackState(PlaybackState playbackState) {
        this.playbackState = playbackState;
        if (currentPlaylist != null) {
            currentPlaylist.playerState = this.playbackState;
        }

        if (currentItem != null && cacheService != null && currentItem.path != null) {
            String key = currentItem.path;
            if (this.playbackState == PlaybackState.Stopped) {
                cacheService.setItemStatus(key, CacheStatus.STOPPED);
            } else if (this.playbackState == PlaybackState.Playing) {
                if (player != null) {
                    if (!player.isPrepared()) {
                        if (player.isStreaming()) {
                            cacheService.setItemStatus(key, CacheStatus.STREAMING);
                        } else {
                            if (!player.hasCache()) {
                                player.attachCache(cacheService.getCacheDirectory());
                            }
                            cacheService.setItemStatus(key, CacheStatus.PLAYING);
                        }
                    } else {
                        cacheService.setItemStatus(key, CacheStatus.PLAYING);
                    }
                } else if (wifiLockNeeded && !cacheService.isCached(key)) {
                    cacheService.setItemStatus(key, CacheStatus.STREAMING);
                } else {
                    cacheService.setItemStatus(key, CacheStatus.PLAYING);
                }
            } else if (this.playbackState == PlaybackState.Paused) {
                if (player != null && player.canPerform(PlaybackAction.GET_CURRENT_POSITION)) {
                    int position = player.getCurrentPosition();
                    cacheService.setItemSizeAndStatus(key, position, CacheStatus.PAUSED);
                } else {
                    cacheService.setItemStatus(key, CacheStatus.PAUSED);
                }
            }
        }

        broadcastStateChanged(playbackState);
    }

    /**
     * Writes the index into the playlist and broadcasts it when it differs from the last one sent.
     */
    private void setTrackIndex(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        if (index != lastTrackIndex) {
            lastTrackIndex = index;
            broadcastTrackChanged(index);
        }
    }

    /**
     * Abandons focus only when held, passing the cached AudioFocusRequest on API 26+ and using the
     * plain call before that; the state becomes LOST only if the helper reports success.
     */
    void updateAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState == AudioFocusState.GAINED && audioFocusHelper != null &&
                    audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                audioFocusState = AudioFocusState.LOST;
            }
        } else {
            if (audioFocusState == AudioFocusState.GAINED && audioFocusHelper != null &&
                    audioFocusHelper.abandonFocus()) {
                audioFocusState = AudioFocusState.LOST;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later clients.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if ("com.mivorio.dev403604.app370661.audio.action.PLAY".equals(action)) {
            handlePlayIntent(intent);
        } else if ("com.mivorio.dev403604.app370661.audio.action.PAUSE".equals(action)) {
            handlePauseRequest(intent.getBooleanExtra("com.mivorio.dev403604.app370661.extra.IGNORE_PAUSE_IF_STOPPED", false));
        } else if ("com.mivorio.dev403604.app370661.audio.action.SKIP".equals(action)) {
            handleSkip();
        } else if ("com.mivorio.dev403604.app370661.audio.action.STOP".equals(action)) {
            handleStop();
        } else if ("com.mivorio.dev403604.app370661.audio.action.REWIND".equals(action)) {
            handleRewind();
        } else if ("com.mivorio.dev403604.app370661.audio.action.URL".equals(action)) {
            handleUrlIntent(intent);
        } else if ("com.mivorio.dev403604.app370661.audio.action.START".equals(action)) {
            // Start the service or set the player type
            int playerTypeExtra = intent.getIntExtra("com.mivorio.dev403604.app370661.extra.PLAYER_TYPE", -1);
            if (playerTypeExtra != -1) {
                playerType = playerTypeExtra;
                setCacheEnabled(playerTypeExtra == 2);
            }
        } else if ("com.mivorio.dev403604.app370661.audio.action.PAUSE_IF_PLAYING".equals(action)) {
            handlePauseIfPlaying();
        } else if ("com.mivorio.dev403604.app370661.audio.action.PLAY_IF_PAUSED".equals(action)) {
            handleResumeIntent(intent);
        }

        return START_NOT_STICKY; // service will not restart
    }

    /**
     * These strings match the actions onStartCommand dispatches on.
     */
    public String getPlayAction() {
        return "com.mivorio.dev403604.app370661.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev403604.app370661.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev403604.app370661.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev403604.app370661.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev403604.app370661.audio.action.REWIND";
    }

    /**
     * Built once and shared by the player and the focus request.
     */
    final AudioAttributes getAudioAttributes() {
        if (audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
        }
        return audioAttributes;
    }

    /**
     * Built once with full gain, delayed gain accepted and pause instead of ducking; it keeps the
     * listener it was built with, so audioFocusHelper must be set in onCreate before the first
     * call.
     */
    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    /**
     * Integer values held in audioFocusState.
     */
    static final class AudioFocusState {
        public static final int LOST = 1;
        public static final int DUCKED = 2;
        public static final int GAINED = 3;

        private static final int[] values = { LOST, DUCKED, GAINED };

        protected AudioFocusState() {
            super();
        }
    }

    /**
     * isActive treats Stopped and Preparing as inactive.
     */
    enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * At track end: cancels loads, sets the item's cache size to 0, decides whether playback
     * continues, advances the playlist, then either re-evaluates the new item or stops. AUTOMATIC
     * update mode or any repeat continues, except that running past the last item continues only
     * with ALL_TRACKS. Example: 5 items, index 4, repeat OFF gives nextIndex 5 >= 5, so playback
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        cancelLoad();
        cancelPendingTrackLoad();

        if (currentPlaylist != null) {
            if (cacheService != null && currentItem != null) {
                cacheService.setItemSize(currentItem.path, 0);
            }

            Playlist playlist = currentPlaylist;
            boolean playbackContinues = playlist.updateMode == Playlist.UpdateMode.AUTOMATIC ||
                    playlist.repeatMode != Playlist.RepeatMode.OFF;
            // With no current index the decision rests on update mode and repeat mode alone.
            if (playlist.currentIndex != -1) {
                int nextIndex;
                if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    nextIndex = playlist.currentIndex;
                } else {
                    nextIndex = playlist.currentIndex + 1;
                }
                if (nextIndex >= playlist.items.size()) {
                    playbackContinues = playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS;
                }
            }
            playlist.next(Playlist.AdvanceReason.AUTOMATIC);
            if (playbackContinues) {
                // The notification is cancelled and autoAdvance set, so onPrepared shows the next
                // title with a ticker.
                cancelNotification();
                autoAdvance = true;
                refreshCurrentItem();
            } else {
                // handleStop ends the service; currentItem then points at the playlist's new
                // current item so a later play or pause starts from it.
                handleStop();
                if (currentPlaylist.getCurrentIndex() != -1) {
                    currentItem = currentPlaylist.getCurrentItem();
                } else {
                    currentItem = null;
                }
            }
        }
    }

    /**
     * Registers the noisy receiver with errors ignored, then creates the local broadcaster, a wifi
     * lock that is not reference-counted, the low-importance channel on API 26+ and the focus
     * helper; the cache service starts here only if already enabled.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            getApplicationContext()
                    .registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception ex) {
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        final WifiManager wifiManager = ((WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE));
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-AudioService");
        if (wifiLock != null) {
            wifiLock.setReferenceCounted(false);
        }

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    notificationChannelId,
                    getString(R.string.status_playing),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Setup audio focus, or assume gained
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            audioFocusState = AudioFocusState.GAINED;
        }

        if (cacheEnabled) {
            startCacheService();
        }
    }

    /**
     * Requests focus only when not already held; a failure leaves the state as it was, so a LOST
     * state keeps applyAudioFocusVolume from starting the player.
     */
    void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState != AudioFocusState.GAINED && audioFocusHelper != null &&
                    audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                audioFocusState = AudioFocusState.GAINED; // gained focus
            }
        } else {
            if (audioFocusState != AudioFocusState.GAINED && audioFocusHelper != null &&
                    audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                audioFocusState = AudioFocusState.GAINED; // gained focus
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception ex) {
        }
        stopCacheService();
        cancelLookup();
        cancelScheduledRetry();
        cancelPendingTrackLoad();
        cancelPrepareRetry();
        cancelLoad();
        handler.removeCallbacks(prepareRetryRunnable);
        setPlaybackState(PlaybackState.Stopped);
        releasePlayer(true);
        updateAudioFocus();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int errorCode, int errorExtra) {
        if (player != null && player.lastAction == PlaybackAction.PREPARE_ASYNC) {
            if (!errored) {
                if (isCurrentItemCached() && isNewSource(currentItem.path)) {
                    ResolveCallback callback = new ResolveCallback() {
                        @Override
                        public void onResolved(ResolveResult result) {
                            if (result == null || result == ResolveResult.none()) {
                                stopWithError(getString(R.string.error_accessing_audio_file));
                            } else {
                                // A non-zero errorCode schedules one retry in 100 ms; a zero code
                                // stops with the stream-offline message.
                                int error = result.errorCode;
                                if (error != 0) {
                                    if (!errored) {
                                        handler.postDelayed(prepareRetryRunnable, 100);
                                        player.release();
                                        playbackState = PlaybackState.Stopped;
                                        errored = true;
                                    } else {
                                        stopWithError(getString(R.string.error_accessing_audio_file));
                                    }
                                } else {
                                    stopWithError(getString(R.string.shoutcast_stream_offline));
                                }
                            }
                            trackLoadTask = null;
                        }

                        @Override
                        public void onResolveStatus(String source, int status) {
                            if (status == -3 || status == -1) {
                                interruptedSource = source;
                                cancelPrepareRetry();
                            }
                        }
                    };
                    trackLoadTask = new ResolveTask(callback);
                    trackLoadTask.execute(currentItem.path);
                    return true;
                }

                handler.postDelayed(prepareRetryRunnable, 10);
                player.release();
                playbackState = PlaybackState.Stopped;
                errored = true;
                return true;
            }

            errored = false;

        }

        stopWithError(getString(R.string.error_accessing_audio_file));
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int code, int extra) {
        if (code == 701) // media info buffering
        {
            Toast toast = Toast.makeText(this, R.string.buffering, Toast.LENGTH_LONG);
            toast.show();
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        preparingSource = "";
        errored = false;
        resetPending = false;

        if (playbackState == PlaybackState.Paused) {
            cancelNotification();
            preparedSource = "";
        } else {
            setPlaybackState(PlaybackState.Playing);
            preparedSource = currentItem != null ? currentItem.path : "";
            String notificationText = getCurrentTitle() + " (" +
                    getString(R.string.audio_notification_playing) + ")";
            if (autoAdvance) {
                cancelNotification();
                showNotification(notificationText, notificationText);
                autoAdvance = false;
            } else {
                postNotification(notificationText);
            }
            applyAudioFocusVolume();
        }
        broadcastNowPlayingChanged();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Clears the in-flight seek so getCurrentPosition reports the player position again.
        seekTargetPosition = -1;
    }

    /**
     * Starts or stops the cache binding to match; called whenever a PLAYER_TYPE extra is present.
     */
    public final void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        if (cacheEnabled) {
            startCacheService();
        } else {
            stopCacheService();
        }
    }

    /**
     * Carries the state name, player type and current item, which may be null.
     */
    private void broadcastStateChanged(PlaybackState state) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev403604.app370661.broadcast.STATE_CHANGED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev403604.app370661.extra.STATE", state.name());
        result.putExtra("com.mivorio.dev403604.app370661.extra.PLAYER_TYPE", getPlayerType());
        result.putExtra("com.mivorio.dev403604.app370661.extra.CURRENT_ITEM", currentItem);

        localBroadcastManager.sendBroadcast(result);

    }

    private void broadcastTrackChanged(int trackIndex) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev403604.app370661.broadcast.TRACK_CHANGED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev403604.app370661.extra.TRACK_INDEX", trackIndex);

        localBroadcastManager.sendBroadcast(result);
    }

    int getPlayerType() {
        return playerType;
    }

    final void broadcastNowPlayingChanged() {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev403604.app370661.broadcast.NOW_PLAYING_TEXT_CHANGED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The text comes from getNotificationText, which gives the buffering string while a
        // streamed item prepares.
        result.putExtra("com.mivorio.dev403604.app370661.extra.NOW_PLAYING_TEXT", getNotificationText());

        localBroadcastManager.sendBroadcast(result);
    }

    private void broadcastPositionChanged(int position) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev403604.app370661.broadcast.POSITION_CHANGED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev403604.app370661.extra.SEEK_POSITION", position);
        result.putExtra("com.mivorio.dev403604.app370661.extra.FILE", currentItem != null ? currentItem.path : "");

        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Playlists with a null id are skipped; a later registration with the same id replaces the
     * earlier one.
     */
    static void registerPlaylist(Playlist playlist) {
        String id = playlist.id;
        if (id != null) {
            if (playlistCache == null) {
                playlistCache = PlaylistCache.create();
            }
            playlistCache.put(id, playlist);
        }
    }

    static Playlist getPlaylist(String id) {
        if (playlistCache != null) {
            return playlistCache.get(id);
        }
        return null;
    }

    /**
     * Replaces only a playlist already registered under its id.
     */
    static void updatePlaylist(Playlist playlist) {
        if (playlist == null || playlistCache == null) {
            return;
        }
        String id = playlist.id;
        if (id != null && playlistCache.containsKey(id)) {
            playlistCache.put(id, playlist);
        }
    }

    /**
     * A single id, so showNotification and postNotification update the same notification.
     */
    int getNotificationId() {
        return 1;
    }

    final void updateNotification(String text) {
        postNotification(text);
    }

    /**
     * Same notification as showNotification, but posted through NotificationManager without
     * startForeground and without a ticker.
     */
    final void postNotification(String title) {
        if (currentPlaylist == null) {
            return;
        }
        String className = currentPlaylist.ownerClass;
        try {
            Class<?> activityClass = Class.forName(className);
            Intent notificationIntent = new Intent(this, activityClass);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (playerType == 2 || className.endsWith("_Episode")) {
                notificationIntent.putExtra("TRACK_INDEX", currentPlaylist.getCurrentIndex());
            }
            notificationIntent.putExtra("fromNotification", true);
            PendingIntent contentIntent = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(notificationIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                        .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                        .setOngoing(true)
                        .setCategory("transport")
                        .setPriority(NotificationCompat.PRIORITY_LOW);
            }
            notificationBuilder
                    .setTicker(null)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(title)
                    .setContentIntent(contentIntent);

            notificationManager.notify(getNotificationId(), notificationBuilder.build());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Title or path, plus " (subtitle)" unless player type is 2; while a non-asset, non-live item
     * prepares, the buffering string replaces it. Example: title "Song", subtitle "Artist", type
     * 0, Playing gives "Song (Artist)".
     */
    final String getNotificationText() {
        if (currentItem == null || TextUtils.isEmpty(currentItem.path)) {
            return getString(R.string.no_track);
        }

        String title = currentItem.title;
        if (title == null || "".equals(title)) {
            title = currentItem.path;
        }

        if (playerType != 2 && currentItem.subtitle != null && !"".equals(currentItem.subtitle)) {
            title = title + " (" + currentItem.subtitle + ")";
        }

        if (playbackState == PlaybackState.Preparing && !currentItem.isAsset() && !currentItem.isLive()) {
            return getString(R.string.buffering);
        }

        return title;
    }

    /**
     * Accepted in any state except Preparing; the URL serves as both source and key, and the TITLE
     * extra as title.
     */
    final void handleUrlIntent(Intent intent) {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused ||
                playbackState == PlaybackState.Stopped) {
            requestAudioFocus();
            String url = intent.getData().toString();
            String name = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.TITLE");
            String artist = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.DESCRIPTION");
            playUrl(url, url, name);
        }
    }

    /**
     * Playing pauses the player and records its position; Preparing only marks Paused so
     * onPrepared will not start it. Both then cancel side tasks without destroying the player.
     * Stopped, unless ignoreIfStopped, prepares the playlist's current item in a paused state.
     */
    final void handlePauseRequest(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Playing) {
            if (player == null || !player.canPerform(PlaybackAction.PAUSE)) {
                return;
            }

            setPlaybackState(PlaybackState.Paused);
            player.pause();
            if (cacheService != null && currentItem != null && player.canPerform(PlaybackAction.GET_CURRENT_POSITION)) {
                cacheService.setItemSize(currentItem.path, player.getCurrentPosition());
            }
        } else if (playbackState == PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Paused);
        } else {
            if (playbackState == PlaybackState.Stopped && !ignoreIfStopped) {
                if (currentPlaylist != null) {
                    lastPlaylistId = currentPlaylist.id;
                    currentItem = currentPlaylist.getCurrentItem();
                } else {
                    lastPlaylistId = null;
                }
                prepareCurrentItem();
                // Setting Paused right after the prepare starts makes onPrepared keep the player
                // silent.
                setPlaybackState(PlaybackState.Paused);
                releasePlayer(false);
                updateAudioFocus();
            }
            return;
        }

        // releasePlayer(false) keeps the paused player for resuming but leaves the foreground and
        // cancels lookups and loads.
        releasePlayer(false);
        updateAudioFocus();
    }

    /**
     * Like handlePauseRequest, but Stopped and Paused do nothing.
     */
    final void handlePauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            if (player == null || !player.canPerform(PlaybackAction.PAUSE)) {
                return;
            }

            setPlaybackState(PlaybackState.Paused);
            player.pause();
            if (cacheService != null && currentItem != null && player.canPerform(PlaybackAction.GET_CURRENT_POSITION)) {
                cacheService.setItemSize(currentItem.path, player.getCurrentPosition());
            }

            releasePlayer(false);
            updateAudioFocus();
        } else if (playbackState == PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Paused);
            releasePlayer(false);
            updateAudioFocus();
        }
    }

    /**
     * Resumes only from Paused and only when the intent's AUDIO_ITEM equals currentItem.
     */
    final void handleResumeIntent(Intent intent) {
        if (playbackState != PlaybackState.Paused || currentItem == null) {
            return;
        }

        AudioItem item = intent.getParcelableExtra("com.mivorio.dev403604.app370661.extra.AUDIO_ITEM");
        if (currentItem.equals(item)) {
            if (cacheService != null && isPlayerActive() &&
                    player.canPerform(PlaybackAction.GET_CURRENT_POSITION) &&
                    cacheService.containsItem(currentItem.path)) {
                cacheService.setItemSize(currentItem.path, player.getCurrentPosition());
            }

            requestAudioFocus();
            errored = false;
            resetPending = false;
            setPlaybackState(PlaybackState.Playing);
            showNotification(
                    getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")",
                    null);
            applyAudioFocusVolume();
        }
    }

    /**
     * Acts only from Playing, Paused or Preparing: cancels all side tasks, sets the cache size to
     * 0, destroys the player, drops focus and stops the service; a STOP while already Stopped does
     * nothing.
     */
    final void handleStop() {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused ||
                playbackState == PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Stopped);
            cancelLookup();
            cancelLoad();
            cancelPendingTrackLoad();
            if (cacheService != null && currentItem != null) {
                cacheService.setItemSize(currentItem.path, 0);
            }
            releasePlayer(true);
            updateAudioFocus();
            stopSelf();
            broadcastNowPlayingChanged();
        }
    }

    /**
     * A prepare in progress is abandoned first, which sends the skip through playNextOrFail. From
     * Playing or Paused the playlist advances manually; if the next item isSame as the current
     * one, it restarts at 0 instead of reloading.
     */
    final void handleSkip() {
        if (playbackState == PlaybackState.Preparing && player != null) {
            player.release();
            playbackState = PlaybackState.Stopped;
        }

        if (currentPlaylist != null &&
                (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

            final boolean currentItemUnchanged =
                    currentPlaylist != null && AudioItem.isSame(currentItem, currentPlaylist.getCurrentItem());
            if (currentItemUnchanged && !isCurrentItemCached() && player != null &&
                    player.canPerform(PlaybackAction.SEEK_TO)) {
                // Restart the same track from the beginning
                player.seekTo(0);
                broadcastPositionChanged(0);
            }
            changeTrack(currentItemUnchanged);
        } else {
            playNextOrFail();
        }
    }

    /**
     * Within the first 2.5 s of a track, or with a cached item or no player, rewind moves to the
     * previous item; later it restarts the current one at 0, resuming if Paused. Example: at 1800
     * ms the previous item plays, at 4000 ms the current one restarts.
     */
    final void handleRewind() {
        if (playbackState == PlaybackState.Preparing && player != null) {
            player.release();
            playbackState = PlaybackState.Stopped;
        }

        // From Stopped, including an abandoned prepare, rewind with a playlist moves to the
        // previous item.
        if (playbackState != PlaybackState.Playing && playbackState != PlaybackState.Paused) {
            if (currentPlaylist != null) {
                currentPlaylist.moveToPrevious();
                refreshCurrentItem();
            }
        } else {
            if (currentPlaylist != null &&
                    (isCurrentItemCached() || player == null || player.getCurrentPosition() < 2500)) {
                currentPlaylist.moveToPrevious();
                final boolean currentItemUnchanged = AudioItem.isSame(currentItem, currentPlaylist.getCurrentItem());

                if (currentItemUnchanged && !isCurrentItemCached() && player != null &&
                        player.canPerform(PlaybackAction.SEEK_TO)) {
                    // Restart the same track from the beginning
                    player.seekTo(0);
                    broadcastPositionChanged(0);
                }
                changeTrack(currentItemUnchanged);
            } else {
                if (player != null && player.canPerform(PlaybackAction.SEEK_TO)) {
                    player.seekTo(0);
                    broadcastPositionChanged(0);
                }
                if (playbackState == PlaybackState.Paused) {
                    requestAudioFocus();
                    setPlaybackState(PlaybackState.Playing);
                    showNotification(getCurrentTitle() +
                            " (" + getString(R.string.audio_notification_playing) + ")", null);
                    applyAudioFocusVolume();
                }
            }
        }
    }

    /**
     * Always leaves the foreground, cancels every pending lookup, retry and resolve, and releases
     * a held wifi lock; destroyPlayer also stops, resets and destroys the player, so the next
     * prepare creates a new one.
     */
    private void releasePlayer(boolean destroyPlayer) {
        stopForeground(true);
        cancelScheduledRetry();
        cancelLookup();
        cancelPrepareRetry();
        cancelPendingTrackLoad();
        if (destroyPlayer && player != null) {
            if (player.isPlaying() && player.canPerform(PlaybackAction.STOP)) {
                player.stop();
            }
            if (player.canPerform(PlaybackAction.RESET)) {
                player.reset();
            }
            player.destroy();
            player = null;
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Cancels the running metadata loader, if any.
     */
    protected void cancelLoad() {
        if (urlLoadTask != null) {
            urlLoadTask.cancel(true);
            urlLoadTask = null;
        }
    }

}

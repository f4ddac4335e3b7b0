/*
 * Runs a bound Android service that keeps a map of audio cache entries keyed by URL. It hands
 * downloads to FileDownloader and persistence to AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, then relays their results as local broadcasts. Requests arrive through public
 * methods reached via the binder, or as onStartCommand actions. enqueueDownload marks an entry
 * QUEUED, records its URL in pendingUrls, raises activeDownloads and enters the foreground before
 * starting the downloader; four inner receivers, registered in onCreate, consume the worker
 * broadcasts, update entry status, and when activeDownloads falls to zero save a changed cache and
 * leave the foreground. Cache maps reach the worker services through the static caches registry
 * keyed by cache file name.
 */
package com.mivorio.dev403604.app370661;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheCallback {
    /**
     * Each receiver field is non-null only between its registration in onCreate and its
     * unregistration in onDestroy; onCreate creates one only while the field is null.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set in onCreate; every broadcast helper and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    @SuppressWarnings("WeakerAccess")
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs handed to FileDownloader and not yet finished, cancelled or failed. addPendingUrl
     * creates it lazily and handlers reset it to null once the last entry is removed, so every
     * reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * lastSaveTime takes the saveStartTime of the save that SAVED confirms, not the time SAVED
     * arrives, so activity during a running save still leaves the cache dirty. Example: a save
     * starts at 100, a status change stamps 150, SAVED arrives at 200; lastSaveTime becomes 100,
     * and 150 > 100 keeps isDirty true.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastActivityTime;
    /**
     * When non-empty after a save ends, the saver receiver loads it and clears it; loadCache also
     * clears it when it starts that same name.
     */
    private String pendingFileName = "";
    /**
     * Name of the cache file whose save is running, empty when none. startSaver refuses a second
     * save of the same name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFileName;
    /**
     * Cache file the live map belongs to. enqueueDownload stamps it on each download as
     * AUDIO_CACHE_FILENAME so results can be matched back to it.
     */
    String currentFileName = "";
    /**
     * Foreground-notification starts not yet matched by a finish, cancel or error. Handlers clamp
     * it at zero, and reaching zero triggers a save of a changed cache and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Name being loaded, empty when none; loadCache refuses to start the same name again until a
     * loader outcome clears it.
     */
    private String loadingFileName;
    /**
     * Process-wide registry of cache maps keyed by cache file name, created lazily by putCache.
     * putCache removes the key rather than store a null, which a ConcurrentHashMap would reject.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Turns each file deletion reported by a map into a DELETED broadcast, or into an ERROR
     * broadcast whose message names the file. It is attached whenever this service adopts a map.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String fileName, boolean deleted) {
            if (deleted) broadcastDeleted(key, fileName);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
        }
    };
    /**
     * The live map. It is built at construction with only the delete listener, replaced in
     * onCreate if still empty, swapped by setCurrentFile and the loader receiver, and nulled in
     * onDestroy; public methods therefore check it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Optional extra listener, called after the STATUS_CHANGE broadcast; null means none.
     */
    private CacheCallback.StatusListener statusCallback;
    /**
     * Installed as the statusListener of whichever map is live, so status changes reach both local
     * broadcast listeners and statusCallback.
     */
    private final CacheCallback.StatusListener statusListener = new CacheCallback.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // This stamp is what makes isDirty true and a later saveCurrentCache write the map.
            lastActivityTime = System.currentTimeMillis();

            android.content.Intent _bcIntent = new android.content.Intent();
            _bcIntent.setAction("com.mivorio.dev403604.app370661.AudioCache.broadcast.STATUS_CHANGE");
            _bcIntent.addCategory("android.intent.category.DEFAULT");
            _bcIntent.putExtra("com.mivorio.dev403604.app370661.extra.STATUS", status.name());
            _bcIntent.putExtra("com.mivorio.dev403604.app370661.extra.FILE", key);
            localBroadcastManager.sendBroadcast(_bcIntent);

            if (statusCallback != null) statusCallback.onStatusChanged(key, status);
        }
    };

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Registers a map under a cache file name so worker services can reach it through getCache. A
     * null map removes the entry, and a null or empty name does nothing.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null) caches.put(fileName, cache);
                else caches.remove(fileName);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes to the AudioCacheService preferences. An empty name
     * gives false without a lookup; the name must not be null.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
            if (prefs != null) return prefs.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * Persists a notfound_ flag for the name. apply() updates the in-memory preferences at once
     * and writes to disk in the background; a null or empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when no map has ever been registered, or when
     * none is registered under that name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) return caches.get(fileName);
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receiver registrations below and every broadcast use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //noinspection ConstantConditions
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. getNotificationBuilder names the same audio_cache
        // id, so its notifications use this low-importance channel, which is hidden on the lock
        // screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A real map already in place is kept; only a missing one or EMPTY_CACHE is replaced.
        // statusListener is attached here because the map is constructed with only the delete
        // listener.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        cache.statusListener = statusListener;

        // Each block below registers a receiver only if none exists. The saver and loader blocks
        // also reset their in-progress file name to empty, so startSaver and loadCache see no job
        // running.
        if (downloaderReceiver == null) {
            //noinspection ConstantConditions
            IntentFilter _intentFilter = new IntentFilter("com.mivorio.dev403604.app370661." +
                    "FileDownloader.broadcast.DOWNLOADED");
            _intentFilter.addAction("com.mivorio.dev403604.app370661.FileDownloader.broadcast.DOWNLOADING");
            _intentFilter.addAction("com.mivorio.dev403604.app370661.FileDownloader.broadcast.PROGRESS");
            _intentFilter.addAction("com.mivorio.dev403604.app370661.FileDownloader.broadcast.CANCELLED");
            _intentFilter.addAction("com.mivorio.dev403604.app370661.FileDownloader.broadcast.ERROR");
            _intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, _intentFilter);
            }
        }
        if (saverReceiver == null) {
            //noinspection ConstantConditions
            IntentFilter _intentFilter = new IntentFilter("com.mivorio.dev403604.app370661." +
                    "AudioCacheSaver.broadcast.SAVED");
            _intentFilter.addAction("com.mivorio.dev403604.app370661.AudioCacheSaver.broadcast.CANCELLED");
            _intentFilter.addAction("com.mivorio.dev403604.app370661.AudioCacheSaver.broadcast.ERROR");
            _intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, _intentFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            //noinspection ConstantConditions
            IntentFilter _intentFilter = new IntentFilter("com.mivorio.dev403604.app370661." +
                    "AudioCacheLoader.broadcast.LOADED");
            _intentFilter.addAction("com.mivorio.dev403604.app370661.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            _intentFilter.addAction("com.mivorio.dev403604.app370661.AudioCacheLoader.broadcast.CANCELLED");
            _intentFilter.addAction("com.mivorio.dev403604.app370661.AudioCacheLoader.broadcast.ERROR");
            _intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, _intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            //noinspection ConstantConditions
            IntentFilter _intentFilter = new IntentFilter("com.mivorio.dev403604.app370661." +
                    "AudioCacheUpdater.broadcast.SAVED");
            _intentFilter.addAction("com.mivorio.dev403604.app370661.AudioCacheUpdater.broadcast.CANCELLED");
            _intentFilter.addAction("com.mivorio.dev403604.app370661.AudioCacheUpdater.broadcast.ERROR");
            _intentFilter.addCategory("android.intent.category.DEFAULT");

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, _intentFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalServiceBinder wrapping this service, through which clients
        // call its public methods directly.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save starts, so this instance does not
        // handle that save's SAVED broadcast.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is nulled below: startSaver registers this map in caches for the
        // saver, and only a dirty cache is saved.
        saveCurrentCache();
        if (cache != null) {
            // Detaching the listeners keeps a map that stays in the static registry from calling
            // back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * True when a status change or merge came after the start of the last confirmed save. Both
     * times start at 0, so a fresh service stays clean until its first change.
     */
    private boolean isDirty() {
        return lastActivityTime > lastSaveTime;
    }

    private void saveCurrentCache() {
        if (isDirty()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Saves the live map under the given name whether or not it changed; startSaver still skips a
     * name whose save is running.
     */
    void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    @SuppressWarnings("SameParameterValue")
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            android.content.Intent _saverIntent = new android.content.Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(fileName, cache);
            _saverIntent.putExtra("com.mivorio.dev403604.app370661.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, _saverIntent);
        }
    }

    /**
     * Starts AudioCacheLoader unless this name is already loading. The loader receiver clears
     * loadingFileName on LOADED for the current file, and on CANCELLED, FILE_NOT_FOUND or ERROR
     * for this name. Clearing a matching pendingFileName keeps the saver receiver from loading the
     * same name a second time.
     */
    void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                android.content.Intent _loaderIntent = new android.content.Intent(this, AudioCacheLoader.class);
                _loaderIntent.putExtra("com.mivorio.dev403604.app370661.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(_loaderIntent);
                if (fileName.equals(pendingFileName)) pendingFileName = "";
            }
        }
    }

    /**
     * Makes the named file's map the live one. With nothing registered, a fresh map is registered
     * and a load is started for the name; otherwise the registered map is adopted and takes this
     * service's listeners. With merge set, it first absorbs the previous live map: live A,
     * registered B, merge true gives B.mergeFrom(A), then cache = B.
     */
    void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap chacheMap = getCache(filename);
        if (chacheMap == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            loadCache(filename);
        } else {
            chacheMap.deleteListener = deleteListener;
            chacheMap.statusListener = statusListener;
            if (merge && cache != null && chacheMap != cache) chacheMap.mergeFrom(cache);
            cache = chacheMap;
        }
        currentFileName = filename;
    }

    /**
     * Each call counts one active download. All downloads share one notification id, so a repeat
     * call replaces that one notification instead of adding another.
     */
    private void startForegroundNotification(android.app.Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused. PROGRESS updates change only the text and progress on this same
     * builder, so the title, icon and ongoing flag persist, and setOnlyAlertOnce keeps the
     * repeated updates silent.
     */
    private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(android.app.Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps one copy of each URL, so re-adding a URL on DOWNLOADING leaves a single
     * entry.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * Generic ERROR with an empty FILE extra and no message, sent where no error text is
     * available.
     */
    void broadcastError() {
        android.content.Intent _BroadcastIntent = new android.content.Intent();
        _BroadcastIntent.setAction("com.mivorio.dev403604.app370661.AudioCache.broadcast.ERROR");
        _BroadcastIntent.addCategory("android.intent.category.DEFAULT");
        _BroadcastIntent.putExtra("com.mivorio.dev403604.app370661.extra.FILE", "");
        localBroadcastManager.sendBroadcast(_BroadcastIntent);
    }

    void broadcastDownloaded(String FromURI, String ToPath) {
        android.content.Intent _BroadcastIntent = new android.content.Intent();
        _BroadcastIntent.setAction("com.mivorio.dev403604.app370661.AudioCache.broadcast.DOWNLOADED");
        _BroadcastIntent.addCategory("android.intent.category.DEFAULT");
        _BroadcastIntent.putExtra("com.mivorio.dev403604.app370661.extra.FROM_URI", FromURI);
        _BroadcastIntent.putExtra("com.mivorio.dev403604.app370661.extra.TO_PATH", ToPath);
        localBroadcastManager.sendBroadcast(_BroadcastIntent);
    }

    /**
     * The delete listener and delete() pass a key and file path in the URI and path slots.
     */
    void broadcastDeleted(String FromURI, String ToPath) {
        android.content.Intent _BroadcastIntent = new android.content.Intent();
        _BroadcastIntent.setAction("com.mivorio.dev403604.app370661.AudioCache.broadcast.DELETED");
        _BroadcastIntent.addCategory("android.intent.category.DEFAULT");
        _BroadcastIntent.putExtra("com.mivorio.dev403604.app370661.extra.FROM_URI", FromURI);
        _BroadcastIntent.putExtra("com.mivorio.dev403604.app370661.extra.TO_PATH", ToPath);
        localBroadcastManager.sendBroadcast(_BroadcastIntent);
    }

    /**
     * Sent instead of a download when the entry is cached and its file still exists.
     */
    private void broadcastAlreadyInCache(String FromURI, String ToPath) {
        android.content.Intent _BroadcastIntent = new android.content.Intent();
        _BroadcastIntent.setAction("com.mivorio.dev403604.app370661.AudioCache.broadcast.ALREADY_IN_CACHE");
        _BroadcastIntent.addCategory("android.intent.category.DEFAULT");
        _BroadcastIntent.putExtra("com.mivorio.dev403604.app370661.extra.FROM_URI", FromURI);
        _BroadcastIntent.putExtra("com.mivorio.dev403604.app370661.extra.TO_PATH", ToPath);
        localBroadcastManager.sendBroadcast(_BroadcastIntent);
    }

    /**
     * The text goes under ERROR_MESSAGE and the key under FILE; the FileDownloader ERROR relay
     * instead puts the worker's message under FILE.
     */
    void broadcastErrorMessage(String filename, String errorMessage) {
        android.content.Intent _BroadcastIntent = new android.content.Intent();
        _BroadcastIntent.setAction("com.mivorio.dev403604.app370661.AudioCache.broadcast.ERROR");
        _BroadcastIntent.addCategory("android.intent.category.DEFAULT");
        _BroadcastIntent.putExtra("com.mivorio.dev403604.app370661.extra.ERROR_MESSAGE", errorMessage);
        _BroadcastIntent.putExtra("com.mivorio.dev403604.app370661.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(_BroadcastIntent);
    }

    void broadcastLoaded(final String filename) {
        android.content.Intent _BroadcastIntent = new android.content.Intent();
        _BroadcastIntent.setAction("com.mivorio.dev403604.app370661.AudioCache.broadcast.LOADED");
        _BroadcastIntent.addCategory("android.intent.category.DEFAULT");
        _BroadcastIntent.putExtra("com.mivorio.dev403604.app370661.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(_BroadcastIntent);
    }

    void broadcastCancelled(final String filename) {
        android.content.Intent _BroadcastIntent = new android.content.Intent();
        _BroadcastIntent.setAction("com.mivorio.dev403604.app370661.AudioCache.broadcast.CANCELLED");
        _BroadcastIntent.addCategory("android.intent.category.DEFAULT");
        _BroadcastIntent.putExtra("com.mivorio.dev403604.app370661.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(_BroadcastIntent);
    }

    final boolean isPending(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or newly
     * handed to FileDownloader. It returns false for a null map, a null or empty URL, or when
     * StorageChecker reports storage unavailable. Example: overwrite false and the entry cached at
     * a path that exists: status becomes READY, ALREADY_IN_CACHE is sent, and no download starts.
     */
    public boolean enqueueDownload(final String FromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(FromURI)) return true;

        // A null map, a null URL or an empty URL is refused.
        if (cache == null || FromURI == null || FromURI.length() <= 0) return false;

        // A cached entry whose file is gone from disk falls through and is downloaded again.
        if (!overwrite && cache.isCached(FromURI)) {
            final String cachedPath = cache.getFilePath(FromURI);
            File file = new File(cachedPath);
            if (file.exists()) {
                cache.setStatus(FromURI, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(FromURI, cachedPath);
                return true;
            }
        }

        // Checked only after the cache hit, so a file already present is reported even when
        // storage is unavailable.
        if (!StorageChecker.isAvailable()) return false;

        // Setting the status fires the status listener, which marks the cache dirty and broadcasts
        // STATUS_CHANGE.
        cache.setStatus(FromURI, CacheItem.CacheStatus.QUEUED);

        File cacheFolder = new File(cache.getDirectory());
        // The mkdirs result is not checked; it is also false when the folder already exists.
        cacheFolder.mkdirs();

        // The download target is a temp path stored in the entry, so the TO_PATH extra below reads
        // it back from the map.
        String tmpPath = cache.createTempPath(FromURI);
        cache.setPath(FromURI, tmpPath);

        android.content.Intent _nameIntent = new android.content.Intent(this, FileDownloader.class);
        _nameIntent.putExtra("com.mivorio.dev403604.app370661.extra.FROM_URI", FromURI);
        _nameIntent.putExtra("com.mivorio.dev403604.app370661.extra.TO_PATH", cache.getFilePath(FromURI));
        _nameIntent.putExtra("com.mivorio.dev403604.app370661.extra.ACCEPT_HEADER", "audio/*");
        _nameIntent.putExtra("com.mivorio.dev403604.app370661.extra.AUTOPLAY", autoplay);
        // The downloader receiver compares this tag with currentFileName to decide whether the
        // result belongs to the live map.
        _nameIntent.putExtra("com.mivorio.dev403604.app370661.extra.AUDIO_CACHE_FILENAME", currentFileName);
        _nameIntent.putExtra("com.mivorio.dev403604.app370661.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) _nameIntent.putExtra("com.mivorio.dev403604.app370661.extra.AUTOPLAY_INTENT", autoplayIntent);
        // FileDownloader is always told OVERWRITE false; the overwrite argument only decides
        // whether a cached file short-circuits the request.
        _nameIntent.putExtra("com.mivorio.dev403604.app370661.extra.OVERWRITE", false);
        ArrayList<String> _MimeTypes = new ArrayList<String>();
        _MimeTypes.add("text/html");
        _nameIntent.putStringArrayListExtra("com.mivorio.dev403604.app370661.extra.UNACCEPTABLE_MIME_TYPES", _MimeTypes);
        // Only a download handed to FileDownloader counts as active and enters the foreground. The
        // pending check above keeps a repeated request for the same URL from being counted twice.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(_nameIntent);
        addPendingUrl(FromURI);
        return true;
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public boolean download(final String FromURI) {
        return enqueueDownload(FromURI, false, false, null);
    }

    /**
     * Returns true for any entry found cached, whether or not a file deletion then runs or
     * succeeds; the outcome arrives later as DELETED or ERROR. A missing file only disables the
     * entry and sets READY with no broadcast, and an empty path changes nothing yet still returns
     * true.
     */
    public boolean delete(final String fileName) {
        if (cache == null || fileName == null || fileName.length() <= 0) return false;
        if (!StorageChecker.isAvailable()) return false;

        if (cache.isCached(fileName)) {
            final String path = cache.getFilePath(fileName);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback reads the field cache when it runs, so it updates whichever map
                    // is live at that moment. It changes the entry only on success.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cache.setEnabled(fileName, false);
                                cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fileName, path);
                            } else {
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    cache.setEnabled(fileName, false);
                    cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This and the delegates below return a neutral value or do nothing while no map is live,
     * which is the case after onDestroy.
     */
    public String getCacheDirectory() {
        if (cache != null) return cache.getDirectory();
        return "";
    }

    public CacheItem getItem(String fileName) {
        if (cache != null) return cache.getItem(fileName);
        return CacheItem.empty();
    }

    public boolean containsItem(String fileName) {
        if (cache != null) return cache.contains(fileName);
        return false;
    }

    public boolean isCached(String fileName) {
        if (cache != null) return cache.isCached(fileName);
        return false;
    }

    @SuppressWarnings("unused")
    public String getFilePath(String key) {
        if (cache != null) return cache.getFilePath(key);
        return "";
    }

    /**
     * Returns cache.createTempPath for the key; unlike enqueueDownload, it does not call setPath
     * with the result.
     */
    public String getTempPath(String key) {
        if (cache != null) return cache.createTempPath(key);
        return "";
    }

    @SuppressWarnings("unused")
    public void setItemEnabled(String key, boolean isEnabled) {
        if (cache != null) cache.setEnabled(key, isEnabled);
    }

    @SuppressWarnings("unused")
    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) cache.setStatus(key, status);
    }

    public void setItemSize(String fileName, int size) {
        if (cache != null) cache.setSize(fileName, size);
    }

    @SuppressWarnings("unused")
    public void setItemSizeAndStatus(String fileName, int size, CacheItem.CacheStatus status) {
        if (cache != null) cache.setSizeAndStatus(fileName, size, status);
    }

    /**
     * Relays FileDownloader broadcasts into the live map. A result is current when its
     * AUDIO_CACHE_FILENAME equals currentFileName. A result that is not current is applied only if
     * the live map already holds the URL, and a finished download for another cache file is handed
     * to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String cacheFileName = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.AUDIO_CACHE_FILENAME");
            // Compared with the current file when the broadcast arrives, not when the download was
            // queued; after setCurrentFile switches files, earlier downloads no longer count as
            // current.
            boolean isCurrent = (cacheFileName != null && cacheFileName.equals(currentFileName));

            if ("com.mivorio.dev403604.app370661.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || cache.contains(url))) {
                    //noinspection ConstantConditions
                    String toPath = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    // Adds the URL even when this instance did not enqueue it, so its later
                    // finish, cancel or error also counts against activeDownloads, which the
                    // handlers clamp at zero.
                    addPendingUrl(url);

                    android.content.Intent _bcIntent = new android.content.Intent();
                    _bcIntent.setAction("com.mivorio.dev403604.app370661.AudioCache.broadcast.DOWNLOADING");
                    _bcIntent.addCategory("android.intent.category.DEFAULT");
                    _bcIntent.putExtra("com.mivorio.dev403604.app370661.extra.FROM_URI", url);
                    _bcIntent.putExtra("com.mivorio.dev403604.app370661.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(_bcIntent);
                }
            }

            if ("com.mivorio.dev403604.app370661.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    //noinspection ConstantConditions
                    if (isCurrent || cache.contains(fromUrl)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.TO_PATH");
                        // Enabled and DOWNLOADED are set before the autoplay intent is sent, so
                        // whatever that intent starts already sees the entry as downloaded.
                        cache.setEnabled(fromUrl, true);
                        cache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev403604.app370661.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev403604.app370661.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (android.app.PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Taken before the URL leaves pendingUrls, since removing it would make
                        // isPending false.
                        boolean decrement = isCurrent || isPending(fromUrl);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        if (decrement) {
                            activeDownloads--;
                            // Once no download is active, the count is clamped to zero, a changed
                            // map is saved, and stopForeground(true) removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Can run after the branch above, so a non-current download whose URL is also
                    // in the live map updates both the live map and, through the updater, its own
                    // cache file.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUrl != null && !fromUrl.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            android.content.Intent _updaterIntent = new android.content.Intent("com.mivorio.dev403604.app370661." +
                                    "AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Forwards every extra of the downloader broadcast, then sets the
                            // cache file name, KEY and PATH the updater works from.
                            if (intent != null) _updaterIntent.putExtras(intent.getExtras());
                            _updaterIntent.putExtra("com.mivorio.dev403604.app370661.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            _updaterIntent.putExtra("com.mivorio.dev403604.app370661.extra.KEY", fromUrl);
                            _updaterIntent.putExtra("com.mivorio.dev403604.app370661.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, _updaterIntent);
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev403604.app370661.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && (isCurrent || cache.contains(fromUrl))) {
                    long bytesDone = intent.getLongExtra(
                            "com.mivorio.dev403604.app370661.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra(
                            "com.mivorio.dev403604.app370661.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.TO_PATH");
                    if (fileName == null) fileName = "";
                    else {
                        // A backslash is only looked for when the path has no forward slash
                        int slashPos = fileName.lastIndexOf('/');
                        if (slashPos < 0) slashPos = fileName.lastIndexOf('\\');
                        // Example: /data/cache/track.tmp gives track.tmp; C:\x\y.tmp, with no '/',
                        // gives y.tmp; a name with neither separator is kept whole.
                        if (slashPos >= 0) fileName = fileName.substring(slashPos + 1);
                    }
                    android.app.Notification notification = getNotificationBuilder()
                            .setContentText(fileName).setProgress((int)bytesTotal, (int)bytesDone, false).build();
                    // Reposts under the foreground notification's id, so the progress replaces the
                    // content of that same notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // Matches more broadly than DOWNLOADED: a pending URL counts even when it is neither
            // current nor in the map. Status is set only when the result is current or the map
            // holds the URL, while the count drops only for current or pending downloads.
            if ("com.mivorio.dev403604.app370661.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || isPending(url) || cache.contains(url))) {
                    if (isCurrent || cache.contains(url)) cache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrent || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev403604.app370661.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || isPending(url) || cache.contains(url))) {
                    if (isCurrent || cache.contains(url)) cache.setStatus(url, CacheItem.CacheStatus.ERROR);
                    // The worker's text is relayed under the FILE extra; without text, a generic
                    // ERROR goes out instead.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        android.content.Intent _bcIntent = new android.content.Intent();
                        _bcIntent.setAction("com.mivorio.dev403604.app370661.AudioCache.broadcast.ERROR");
                        _bcIntent.addCategory("android.intent.category.DEFAULT");
                        _bcIntent.putExtra("com.mivorio.dev403604.app370661.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(_bcIntent);
                    }
                    else broadcastError();
                    if (isCurrent || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles the end of a save; broadcasts for any name other than savingFileName are ignored.
     * All three outcomes clear savingFileName and then load a waiting pendingFileName, but only
     * SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev403604.app370661.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FILENAME");
                //noinspection ConstantConditions
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;

                    android.content.Intent _bcIntent = new android.content.Intent();
                    _bcIntent.setAction("com.mivorio.dev403604.app370661.AudioCache.broadcast.SAVED");
                    _bcIntent.addCategory("android.intent.category.DEFAULT");
                    _bcIntent.putExtra("com.mivorio.dev403604.app370661.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(_bcIntent);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev403604.app370661.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FILENAME");
                //noinspection ConstantConditions
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev403604.app370661.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FILENAME");
                //noinspection ConstantConditions
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. With MERGE_AND_DELETE, a loaded map for another file name is folded
     * into the live one and its file removed; without it, a load is adopted only while it is still
     * the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev403604.app370661.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev403604.app370661.extra.MERGE_AND_DELETE", false)) {
                        boolean mergeNeeded = false;
                        // Merge path: the map registered for filename absorbs the live map,
                        // becomes live and is re-registered under currentFileName, then the old
                        // file is deleted, flagged not found and unregistered. Example: current a,
                        // loaded b: map b takes a's entries, caches[a] becomes map b, and
                        // caches[b] is removed.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap chacheMap = getCache(filename);
                            if (chacheMap != null) {
                                //noinspection ConstantConditions
                                chacheMap.deleteListener = deleteListener;
                                chacheMap.statusListener = statusListener;
                                if (chacheMap != cache && cache != null) chacheMap.mergeFrom(cache);
                                cache = chacheMap;
                                putCache(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion result is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    deleter.execute(cacheFilePath);
                                }
                                // Flagged whether or not a file existed, so isNotFound reports the
                                // name from then on.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) caches.remove(filename);
                                mergeNeeded = true;
                            }
                        }
                        if (mergeNeeded) {
                            // Stamping activity makes the merged map dirty, so the next
                            // saveCurrentCache writes it under currentFileName.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // With merge set, entries gathered in the live map before the load
                        // finished are folded into the loaded map.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFileName)) pendingFileName = "";
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev403604.app370661.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }

            // In merge mode a missing file is only flagged as not found; otherwise a missing file
            // for the name being loaded is reported as a generic error. markNotFound ignores a
            // null name.
            if ("com.mivorio.dev403604.app370661.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev403604.app370661.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            if ("com.mivorio.dev403604.app370661.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FILENAME");
                // Errors in merge mode are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev403604.app370661.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which the downloader receiver requests for downloads
     * whose cache file is not current. KEY carries the URL and PATH the file, and a missing or
     * empty KEY ends handling.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev403604.app370661.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                String toPath = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.PATH");
                if (intent.getBooleanExtra("com.mivorio.dev403604.app370661.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev403604.app370661.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (android.app.PendingIntent.CanceledException ignored) {}
                    }
                }
                // DOWNLOADED goes out in both cases; only a pending URL also releases its slot in
                // activeDownloads.
                if (isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, toPath);
                }
                return;
            }

            // CANCELLED and ERROR send no broadcast; they only release a pending URL's slot.
            if ("com.mivorio.dev403604.app370661.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.mivorio.dev403604.app370661.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the intent action. Every path returns START_NOT_STICKY, so the system does not
     * restart the service after killing it, and the intent and its action must be non-null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String action = intent.getAction();
        // START and SET_ITEM do nothing beyond returning, which leaves the service started.
        if (action.equals("com.mivorio.dev403604.app370661.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev403604.app370661.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName; when both are empty,
            // startSaver gets an empty name and does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev403604.app370661.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when isDirty; without it, the save is
            // requested regardless.
            if (!onlyIfChanged || isDirty()) saveCache(fileName);
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev403604.app370661.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev403604.app370661.AudioCache.action.SET_ITEM")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev403604.app370661.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev403604.app370661.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev403604.app370661.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev403604.app370661.extra.AUTOPLAY_INTENT");
            // The result is dropped, and a refused request sends no broadcast. With no return
            // here, control reaches the DELETE comparison, which cannot match, and then the final
            // return.
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        if (action.equals("com.mivorio.dev403604.app370661.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev403604.app370661.extra.FROM_URI");
            // The result is dropped; a null FROM_URI returns false with no effect.
            delete(fromUri);
        }
        return Service.START_NOT_STICKY;
    }
}

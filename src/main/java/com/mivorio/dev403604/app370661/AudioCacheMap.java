package com.mivorio.dev403604.app370661;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio download cache: entries keyed by track URL, at most capacity of them. The least
 * recently used entry beyond that is dropped and its file deleted. load and save keep it as a
 * JSON file in the app's private files, least recently used entry first.
 */
public final class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String fileName, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public CacheCallback.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                String fileName = eldest.getValue().fileName;
                if (fileName.length() > 0 && AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), fileName, new File(fileName).delete());
                }
                return true;
            }
        };
    }

    private synchronized CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry, or a new uncached one that is not stored.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public boolean isCached(String key) {
        return getItem(key).isCached();
    }

    public String getFilePath(String key) {
        return getItem(key).fileName;
    }

    /**
     * Where a download of key is written: the cache directory and a name from the key's hash.
     */
    public String createTempPath(String key) {
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + ".audio";
    }

    public String getDirectory() {
        return new File(MivorioApplication.getAppContext().getExternalFilesDir(null), "audio_cache").getPath();
    }

    public void setPath(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    public void setEnabled(String key, boolean enabled) {
        entry(key).enabled = enabled;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        entry(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setSize(String key, int size) {
        entry(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Takes the entries of other, the newer ones, except that an entry with a downloaded copy
     * here is not replaced by one without.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                CacheItem own = items.get(e.getKey());
                if (own == null || !own.isCached() || e.getValue().isCached()) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file, and IOException when it is not a
     * cache file.
     */
    static AudioCacheMap load(Context context, String fileName, int capacity) throws IOException {
        InputStream in = context.openFileInput(fileName);
        try {
            AudioCacheMap cache = new AudioCacheMap(capacity, null);
            JSONArray entries = new JSONObject(NetworkUtils.readText(in)).getJSONArray("items");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = cache.entry(entry.getString("key"));
                item.enabled = entry.getBoolean("enabled");
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.fileName = entry.getString("fileName");
                item.size = entry.getInt("size");
            }
            return cache;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(fileName + " is not an audio cache file", e);
        } finally {
            in.close();
        }
    }

    synchronized void save(Context context, String fileName) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                entries.put(new JSONObject().put("key", e.getKey()).put("enabled", item.enabled)
                        .put("status", item.status.name()).put("fileName", item.fileName).put("size", item.size));
            }
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(new JSONObject().put("items", entries).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}

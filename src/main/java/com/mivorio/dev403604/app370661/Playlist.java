package com.mivorio.dev403604.app370661;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of an audio screen and the position in them, shared by the screen and AudioService.
 * Tracks follow the list order, or shuffleOrder in SHUFFLE mode. An automatic advance (a track
 * ended) repeats the track in ONE_TRACK mode, and past the last track wraps in ALL_TRACKS mode
 * and otherwise ends at index -1 (none). A manual move always steps and wraps around.
 */
final class Playlist {

    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * AUTOMATIC goes on to the next track when one ends.
     */
    enum UpdateMode {AUTOMATIC}

    enum AdvanceReason {MANUAL, AUTOMATIC}

    String id;
    String name;
    String title;
    String author;
    String description;
    String artwork;
    String category;
    String folder = "";
    String ownerClass;
    UpdateMode updateMode = UpdateMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long lastUpdated;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that a Serializer has loaded.
     */
    Playlist(Serializer loaded, Context context) {
        loaded.read(this);
    }

    /**
     * Whether the screens keep their playlist in a file, loaded and expanded from the track
     * arrays by their playlist manager, instead of building it in place.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * No backup copy of a playlist is kept, so there is nothing to switch to.
     */
    static void usePlaylistBackup() {
    }

    /**
     * The same list: same id and same owning screen.
     */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id) && ObjectUtils.areEqual(ownerClass, other.ownerClass);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * The track's path, its key in the download cache.
     */
    String getFileName(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    /**
     * A new random order that starts with the current track.
     */
    void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * From no track (-1), the first one.
     */
    void next(AdvanceReason reason) {
        List<Integer> order = order();
        int position = order.indexOf(currentIndex);
        if (order.isEmpty()) {
            currentIndex = -1;
        } else if (position < 0) {
            currentIndex = order.get(0);
        } else if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        } else if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else {
            currentIndex = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? order.get(0) : -1;
        }
    }

    /**
     * From the first track or from none, the last one.
     */
    void moveToPrevious() {
        List<Integer> order = order();
        int position = order.indexOf(currentIndex);
        currentIndex = order.isEmpty() ? -1 : order.get(position > 0 ? position - 1 : order.size() - 1);
    }

    /**
     * Builds a playlist from the parallel track arrays of a screen: asset paths or URLs, titles,
     * descriptions and type names (AudioSourceType, any case). A missing or unknown type is URI
     * for an http(s) path and ASSET otherwise; missing titles and descriptions are empty.
     */
    static final class Builder {

        enum Source {RESOURCES}

        enum State {PENDING, RUNNING, DONE, CANCELLED}

        String id;
        String title;
        String author;
        String description;
        String artwork;
        String category;
        String folder = "";
        String ownerClass;
        Source source = Source.RESOURCES;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * A playlist owned by the given screen.
         */
        Builder(Context context) {
            ownerClass = context.getClass().getName();
        }

        /**
         * Playlist ids are "<screen class>/playlist_<n>", so the owner is the screen that the id
         * names.
         */
        Builder(String id, String title) {
            this.id = id;
            this.title = title;
            ownerClass = Playlist.class.getPackage().getName() + "." + id.substring(0, Math.max(id.indexOf('/'), 0));
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            addTracks(files, titles, descriptions, types);
        }

        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Builder item = new AudioItem.Builder();
                item.path = files[i].trim();
                item.title = at(titles, i);
                item.description = at(descriptions, i);
                try {
                    item.type = AudioItem.AudioSourceType.valueOf(at(types, i).toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    item.type = item.build().isRemote() ? AudioItem.AudioSourceType.URI : AudioItem.AudioSourceType.ASSET;
                }
                items.add(item.build());
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index].trim() : "";
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = title;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.folder = folder;
            playlist.ownerClass = ownerClass;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            playlist.lastUpdated = System.currentTimeMillis();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            return playlist;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files, stamped with the save time, and reads
     * it back.
     */
    static final class Serializer {

        enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        volatile State state = State.PENDING;
        /**
         * When the file was saved, in ms.
         */
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        Serializer() {
        }

        Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; a file that is not a playlist
         * leaves the state FAILED.
         */
        void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            InputStream in = context.openFileInput(fileName);
            try {
                json = new JSONObject(NetworkUtils.readText(in));
                timestamp = json.getLong("timestamp");
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (JSONException e) {
                state = State.FAILED;
            } finally {
                in.close();
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("description", playlist.description);
                out.put("artwork", playlist.artwork);
                out.put("category", playlist.category);
                out.put("folder", playlist.folder);
                out.put("ownerClass", playlist.ownerClass);
                out.put("updateMode", playlist.updateMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("lastUpdated", playlist.lastUpdated);
                out.put("currentIndex", playlist.currentIndex);
                out.put("shuffleOrder", playlist.shuffleOrder != null ? new JSONArray(playlist.shuffleOrder) : null);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONArray values = new JSONArray();
                    for (String value : item.toArray()) {
                        values.put(value != null ? value : JSONObject.NULL);
                    }
                    items.put(values);
                }
                out.put("items", items);
                OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Fills the playlist from the loaded file.
         */
        void read(Playlist p) {
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.title = json.optString("title", null);
            p.author = json.optString("author", null);
            p.description = json.optString("description", null);
            p.artwork = json.optString("artwork", null);
            p.category = json.optString("category", null);
            p.folder = json.optString("folder", null);
            p.ownerClass = json.optString("ownerClass", null);
            p.updateMode = UpdateMode.valueOf(json.optString("updateMode", UpdateMode.AUTOMATIC.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.lastUpdated = json.optLong("lastUpdated");
            p.currentIndex = json.optInt("currentIndex", -1);
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.optInt(i));
                }
            }
            JSONArray items = json.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONArray values = items.optJSONArray(i);
                String[] item = new String[values.length()];
                for (int j = 0; j < item.length; j++) {
                    item[j] = values.isNull(j) ? null : values.optString(j);
                }
                p.items.add(AudioItem.fromArray(item));
            }
        }
    }
}

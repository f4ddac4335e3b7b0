/*
 * Wraps one MediaPlayer and keeps its state in the state field. Each wrapper method moves state
 * after its MediaPlayer call returns, and the prepared, completion and error callbacks move it as
 * well. canPerform() answers from the ALLOWED table whether an action fits the current state; the
 * wrappers do not check it themselves. The MediaPlayer's listeners are always this object, which
 * updates state first and then forwards to the listener fields, so those fields can be swapped
 * without touching the player. reset() or release() returns to IDLE for reuse, and destroy() ends
 * in END.
 */
package com.mivorio.dev403604.app370661;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * One MediaPlayer and the state it is in, with the actions that MediaPlayer allows in each
 * state. Its own completion, error and prepared listeners keep the state and then call the
 * listener fields.
 */
class PlaybackActions implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener {

    enum State {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR, END
    }

    enum PlaybackAction {
        SET_WAKE_MODE, SET_DATA_SOURCE, PREPARE_ASYNC, START, PAUSE, STOP, RESET, SEEK_TO, SET_VOLUME,
        SET_LOOPING, GET_DURATION, GET_CURRENT_POSITION
    }

    /**
     * The states in which each action is allowed (MediaPlayer's state table). RESET from
     * PREPARING is left out: release() drops a running prepare.
     */
    private static final Map<State, EnumSet<PlaybackAction>> ALLOWED = new EnumMap<>(State.class);

    static {
        // setup holds the actions that fit every state from IDLE through STOPPED; ready adds the
        // controls that need a prepared source.
        EnumSet<PlaybackAction> setup = EnumSet.of(PlaybackAction.SET_WAKE_MODE, PlaybackAction.SET_VOLUME,
                PlaybackAction.SET_LOOPING, PlaybackAction.RESET, PlaybackAction.GET_CURRENT_POSITION);
        EnumSet<PlaybackAction> ready = EnumSet.of(PlaybackAction.START, PlaybackAction.STOP,
                PlaybackAction.SEEK_TO, PlaybackAction.GET_DURATION);
        // ready includes setup, so every set built from ready allows the setup actions too.
        ready.addAll(setup);
        ALLOWED.put(State.IDLE, union(setup, PlaybackAction.SET_DATA_SOURCE));
        ALLOWED.put(State.INITIALIZED, union(setup, PlaybackAction.PREPARE_ASYNC));
        // While preparing, only wake mode and volume may be changed.
        ALLOWED.put(State.PREPARING, EnumSet.of(PlaybackAction.SET_WAKE_MODE, PlaybackAction.SET_VOLUME));
        ALLOWED.put(State.PREPARED, ready);
        ALLOWED.put(State.STARTED, union(ready, PlaybackAction.PAUSE));
        ALLOWED.put(State.PAUSED, union(ready, PlaybackAction.PAUSE));
        ALLOWED.put(State.PLAYBACK_COMPLETED, union(ready, PlaybackAction.PAUSE));
        // From STOPPED the source can be prepared again and stopped again, but not started.
        ALLOWED.put(State.STOPPED, union(setup, PlaybackAction.PREPARE_ASYNC, PlaybackAction.STOP,
                PlaybackAction.GET_DURATION));
        // In ERROR only RESET is allowed, which leads back to IDLE.
        ALLOWED.put(State.ERROR, EnumSet.of(PlaybackAction.RESET));
        ALLOWED.put(State.END, EnumSet.noneOf(PlaybackAction.class));
    }

    /**
     * Works on a copy, which matters because ready is stored as is for PREPARED, and changing it
     * in place would widen that state's set.
     */
    private static EnumSet<PlaybackAction> union(EnumSet<PlaybackAction> base, PlaybackAction... more) {
        EnumSet<PlaybackAction> set = EnumSet.copyOf(base);
        for (PlaybackAction action : more) {
            set.add(action);
        }
        return set;
    }

    public final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * volatile, so a change made in a callback is seen by every thread that reads it.
     */
    volatile State state = State.IDLE;
    /**
     * Set before the MediaPlayer call, so when the call throws, this still names the action while
     * state stays unchanged.
     */
    PlaybackAction lastAction;
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnErrorListener errorListener;
    MediaPlayer.OnPreparedListener preparedListener;
    MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    MediaPlayer.OnInfoListener infoListener;
    private boolean remoteSource;
    private String cacheDirectory;

    PlaybackActions() {
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
    }

    void recordAction(PlaybackAction action) {
        lastAction = action;
    }

    boolean canPerform(PlaybackAction action) {
        // Every State has an entry, so get never returns null; END's empty set refuses everything
        // after destroy().
        return ALLOWED.get(state).contains(action);
    }

    boolean isPlaying() {
        return state == State.STARTED;
    }

    /**
     * A source is being prepared or is ready.
     */
    boolean isActive() {
        return state == State.PREPARING || isPrepared();
    }

    boolean isPrepared() {
        return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                || state == State.PLAYBACK_COMPLETED;
    }

    /**
     * A network source that is still buffering before it can play.
     */
    boolean isStreaming() {
        return remoteSource && state == State.PREPARING;
    }

    boolean hasCache() {
        return cacheDirectory != null;
    }

    /**
     * The directory where the audio cache keeps this player's downloads.
     */
    void attachCache(String directory) {
        cacheDirectory = directory;
    }

    Runnable getResetTask() {
        return new Runnable() {
            @Override
            public void run() {
                reset();
            }
        };
    }

    void reset() {
        recordAction(PlaybackAction.RESET);
        // Unlike release(), an IllegalStateException from the player propagates here and state
        // keeps its old value.
        mediaPlayer.reset();
        state = State.IDLE;
    }

    /**
     * Drops the source in any state, a running prepare too; the player can be used again.
     */
    void release() {
        recordAction(PlaybackAction.RESET);
        try {
            // The exception is swallowed, and state becomes IDLE either way.
            mediaPlayer.reset();
        } catch (IllegalStateException ignored) {
        }
        state = State.IDLE;
    }

    /**
     * Frees the MediaPlayer for good.
     */
    void destroy() {
        // After this the MediaPlayer cannot be used again. The listener fields are cleared so this
        // object stops referring to their holders.
        mediaPlayer.release();
        state = State.END;
        completionListener = null;
        errorListener = null;
        preparedListener = null;
        seekCompleteListener = null;
        infoListener = null;
    }

    /**
     * Only for API 21 and above; setLegacyStreamType() is the alternative for older devices.
     */
    @TargetApi(21)
    void setAudioAttributes(AudioAttributes attributes) {
        mediaPlayer.setAudioAttributes(attributes);
    }

    void setLegacyStreamType() {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        recordAction(PlaybackAction.SET_DATA_SOURCE);
        mediaPlayer.setDataSource(fd, offset, length);
        remoteSource = false;
        state = State.INITIALIZED;
    }

    /**
     * A file path or URL.
     */
    void setSource(String path) throws IOException {
        recordAction(PlaybackAction.SET_DATA_SOURCE);
        mediaPlayer.setDataSource(path);
        // Only the exact prefixes "http:" and "https:" count as remote. For example, "rtsp:" or a
        // local path do not, and neither does "HTTP:".
        remoteSource = path.startsWith("http:") || path.startsWith("https:");
        state = State.INITIALIZED;
    }

    void prepareAsync() {
        recordAction(PlaybackAction.PREPARE_ASYNC);
        mediaPlayer.prepareAsync();
        // prepareAsync() returns at once, and onPrepared moves state to PREPARED later.
        state = State.PREPARING;
    }

    void start() {
        recordAction(PlaybackAction.START);
        mediaPlayer.start();
        state = State.STARTED;
    }

    void pause() {
        recordAction(PlaybackAction.PAUSE);
        mediaPlayer.pause();
        state = State.PAUSED;
    }

    void stop() {
        recordAction(PlaybackAction.STOP);
        mediaPlayer.stop();
        state = State.STOPPED;
    }

    void seekTo(int position) {
        recordAction(PlaybackAction.SEEK_TO);
        // A seek does not change state; onSeekComplete reports its end.
        mediaPlayer.seekTo(position);
    }

    void setVolume(float left, float right) {
        recordAction(PlaybackAction.SET_VOLUME);
        mediaPlayer.setVolume(left, right);
    }

    void setLooping(boolean looping) {
        recordAction(PlaybackAction.SET_LOOPING);
        mediaPlayer.setLooping(looping);
    }

    int getCurrentPosition() {
        recordAction(PlaybackAction.GET_CURRENT_POSITION);
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // MediaPlayer also reports an unhandled error as a completion; it stays in its error state
        if (state != State.ERROR) {
            // Completion is recorded only when no error came first.
            state = State.PLAYBACK_COMPLETED;
        }
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        state = State.ERROR;
        // Returning false lets MediaPlayer go on to call onCompletion; with no error listener set,
        // the result is always false.
        return errorListener != null && errorListener.onError(mp, what, extra);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        state = State.PREPARED;
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(mp);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // With no info listener set, the info is reported as not handled.
        return infoListener != null && infoListener.onInfo(mp, what, extra);
    }
}

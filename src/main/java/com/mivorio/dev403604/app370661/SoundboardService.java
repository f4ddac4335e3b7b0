/*
 * Plays soundboard sounds as a service built on AudioService, supplying its own action strings,
 * notification id, player type and transient audio-focus request. Commands arrive as intents in
 * onStartCommand, which hands each known action to a base-class handler. A receiver registered in
 * onCreate and removed in onDestroy turns the audio-becoming-noisy broadcast into a pause by
 * calling onStartCommand directly. Starting a sound while one is playing first seeks the player to
 * zero. The lookup, metadata, retry and load hooks are empty, so base-class calls to them do
 * nothing.
 */
package com.mivorio.dev403604.app370661;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by getAudioFocusRequest and then reused, so requesting and abandoning focus on
     * API 26 and up pass one object.
     */
    protected AudioFocusRequest audioFocusRequest2 = null;

    private BroadcastReceiver noisyReceiver2 = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent goes straight to onStartCommand and is not sent to the system, so its
                // component class plays no part in routing; only its action, equal to
                // getPauseAction, selects handlePauseRequest(true).
                Intent noisy = new Intent(getPauseAction(),
                        null, context, AudioService.class);
                noisy.putExtra("com.mivorio.dev403604.app370661.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(noisy, 0, 0);
            }
        }
    };
    @Override
    final void handlePlayIntent(final Intent intent) {
        // Hack to rewind to beginning when playing a new sound
        if (playbackState == PlaybackState.Playing) {
            // Seeking is skipped when there is no player or it does not offer SEEK_TO; the base
            // handler runs either way.
            if (player != null && player.canPerform(PlaybackActions.PlaybackAction.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.handlePlayIntent(intent);
    }

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev403604.app370661.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev403604.app370661.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev403604.app370661.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev403604.app370661.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev403604.app370661.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest2 == null) {
            // Asks for transient focus that may duck, accepts a delayed gain and pauses rather
            // than ducks; focus changes go to audioFocusHelper.
            audioFocusRequest2 = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest2;
    }

    /**
     * These hooks and the ones below have empty bodies here.
     */
    @Override
    protected final void startLookup(String url) {
    }

    @Override
    protected final void cancelLookup() {
    }

    @Override
    protected final void resolveMetadata() {
    }

    @Override
    protected final void cancelScheduledRetry() {
    }

    @Override
    protected final void scheduleRetry(String url, long delayMillis) {
    }

    @Override
    protected final void cancelLoad() {
    }

    @Override
    final void requestAudioFocus() {
        // API 26 and up request focus with the cached AudioFocusRequest, older versions with the
        // music stream. Nothing is asked when focus is already GAINED or no helper exists, and the
        // state changes only when the helper reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState != AudioFocusState.GAINED && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                audioFocusState = AudioFocusState.GAINED;
            }
        } else {
            if (audioFocusState != AudioFocusState.GAINED && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocusState = AudioFocusState.GAINED;
            }
        }
    }

    @Override
    final void updateAudioFocus() {
        // Gives up focus only while it is GAINED, using the same request or stream form as
        // requestAudioFocus, and marks it LOST only when abandoning succeeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState == AudioFocusState.GAINED && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                audioFocusState = AudioFocusState.LOST;
            }
        } else {
            if (audioFocusState == AudioFocusState.GAINED && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
                audioFocusState = AudioFocusState.LOST;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Any exception from registering is swallowed, and the service then runs without the
            // noisy-audio pause.
            this.getApplicationContext().registerReceiver(
                    this.noisyReceiver2,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws when the receiver was never registered, for example after
            // a failed registration in onCreate; that exception is swallowed here.
            this.getApplicationContext().unregisterReceiver(
                    this.noisyReceiver2);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state becomes Playing before the notification is posted, with the title followed by
        // the localized playing label in parentheses, and the focus-dependent volume is applied
        // last.
        setPlaybackState(PlaybackState.Playing);
        postNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        applyAudioFocusVolume();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        // A null intent or an unrecognised action does nothing. The last three actions are literal
        // strings with no getter, so they are matched only here.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlayIntent(intent);
            } else if (getPauseAction().equals(action)) {
                handlePauseRequest(true);
            } else if (getSkipAction().equals(action)) {
                handleSkip();
            } else if (getStopAction().equals(action)) {
                handleStop();
            } else if (getRewindAction().equals(action)) {
                handleRewind();
            } else if ("com.mivorio.dev403604.app370661.soundboard.action.URL".equals(action)) {
                handleUrlIntent(intent);
            } else if ("com.mivorio.dev403604.app370661.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                handlePauseIfPlaying();
            } else if ("com.mivorio.dev403604.app370661.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                handleResumeIntent(intent);
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed unless a new start intent arrives.
        return START_NOT_STICKY;
    }
}

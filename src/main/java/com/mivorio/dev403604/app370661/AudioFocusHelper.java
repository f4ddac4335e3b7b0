/*
 * Offers two request and abandon pairs: one taking a stream and gain hint that registers this
 * object as the listener, and one for API 26 that takes an AudioFocusRequest. Both report success
 * only as a granted result.
 */
package com.mivorio.dev403604.app370661;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for music and passes focus changes on: a transient loss
 * that allows ducking as onFocusLost(true), any other loss as onFocusLost(false).
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioFocusCallback callback;

    AudioFocusHelper(Context context, AudioFocusCallback callback) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    boolean requestFocus(int gainHint) {
        // Any result other than AUDIOFOCUS_REQUEST_GRANTED, that is a refusal, gives false.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, gainHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(26)
    boolean requestFocus(AudioFocusRequest request) {
        // AUDIOFOCUS_REQUEST_DELAYED also gives false here, so a caller cannot tell a delayed
        // grant from a refusal by this result alone.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(26)
    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            callback.onFocusGained();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            callback.onFocusLost(true);
        } else if (focusChange < 0) {
            callback.onFocusLost(false);
        }
    }
}

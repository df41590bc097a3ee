/*
 * Asks for and releases audio focus through AudioManager, always passing the same listener object.
 * AudioManager matches the abandon call to the earlier request by that listener, so both calls
 * must use this helper.
 */
package com.veltedor.ringtonayam;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus through AudioManager; changes go to the listener.
 */
class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Asks for permanent gain on the given stream. The result is true only when focus is granted
     * at once; any other result reads as false.
     */
    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(listener);
    }
}

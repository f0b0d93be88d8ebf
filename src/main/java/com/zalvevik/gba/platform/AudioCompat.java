/*
 * Sets an AudioTrack's volume through the single-value call that needs API level 21.
 */
package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.media.AudioTrack;

/**
 * Helpers for API level 21 (Lollipop).
 */
@TargetApi(21)
class AudioCompat {

    public static void setVolume(AudioTrack track, float volume) {
        track.setVolume(volume);
    }
}

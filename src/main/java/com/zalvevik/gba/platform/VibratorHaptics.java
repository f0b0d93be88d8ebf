/*
 * Plays each feedback pulse as a 33 millisecond vibration from the vibrator service fetched once
 * at construction.
 */
package com.zalvevik.gba.platform;

import android.content.Context;
import android.os.Vibrator;

/**
 * Feedback through the vibrator service.
 */
class VibratorHaptics implements Haptics {

    private final Vibrator vibrator;

    public VibratorHaptics(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void performFeedback() {
        vibrator.vibrate(33L);
    }
}

/*
 * Asks the vibrator service whether hardware exists, a call needing API level 11.
 */
package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.os.Vibrator;

@TargetApi(11)
class VibratorCompat {

    public static boolean hasVibrator(Vibrator vibrator) {
        return vibrator.hasVibrator();
    }
}

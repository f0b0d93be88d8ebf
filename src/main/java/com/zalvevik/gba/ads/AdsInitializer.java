/*
 * Calls StartAppSDK.init only on the first initialize call; a static flag set after the call keeps
 * later calls from initializing again.
 */
package com.zalvevik.gba.ads;

import android.app.Activity;

import com.startapp.android.publish.StartAppSDK;

public class AdsInitializer {
    private static boolean initialized;

    /**
     * Initializes the advertisements framework.
     */
    public static void initialize(Activity activity) {
        if (!initialized) {
            StartAppSDK.init(activity, "YOUR_STARTAPP_APP_ID", false);
            initialized = true;
        }
    }
}

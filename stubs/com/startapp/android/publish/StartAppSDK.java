/*
 * STAND-IN for the StartApp ad SDK, an ad service that is not rebuilt here: it only counts its
 * initializations.
 */
package com.startapp.android.publish;

import android.app.Activity;

public final class StartAppSDK {
    private static int initCount;

    private StartAppSDK() {
    }

    public static void init(Activity activity, String appId, boolean returnAds) {
        initCount++;
    }

    public static int getInitCount() {
        return initCount;
    }
}

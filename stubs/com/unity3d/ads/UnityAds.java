/*
 * STAND-IN for the Unity Ads SDK, an ad service that is not rebuilt here. Once initialized it is
 * always ready; show() displays nothing and only counts the ad as shown.
 */
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {
    private static boolean initialized;
    private static int shown;

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, Object listener) {
        initialized = true;
    }

    public static boolean isReady() {
        return initialized;
    }

    public static void show(Activity activity) {
        shown++;
    }

    /** How many ads show() was asked for. */
    public static int getShownCount() {
        return shown;
    }
}

package com.zalvevik.gba.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Helpers for API level 14 (Ice Cream Sandwich).
 */
@TargetApi(14)
class DisplayCompat {

    public static boolean hasPermanentMenuKey(Context context) {
        return ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /*
     * Uses sticky immersive mode on API level 19 and up when requested,
     * low profile system bars otherwise.
     *
     * @param view root view
     * @param immersive {@code true} to hide elements
     */
    @SuppressLint("InlinedApi")
    public static void setImmersiveMode(View view, boolean immersive) {
        // Below API level 19, or when disabled, the bars are only dimmed.
        if (immersive && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            view.setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }
}

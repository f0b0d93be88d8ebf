package com.zalvevik.gba.settings;

import android.content.SharedPreferences;

/**
 * Settings read by the overlay layouts, loaded by the game screen.
 */
public final class EmulatorSettings {
    /**
     * False until loadSettings runs; the game screen loads it on every resume.
     */
    private static boolean hideControlsWithKeyboard;

    private EmulatorSettings() {
    }

    public static void loadSettings(SharedPreferences preferences) {
        hideControlsWithKeyboard = preferences.getBoolean("hideControlsWithKeyboard", false);
    }

    /** Whether only the video shows while a hardware keyboard is open. */
    public static boolean hideControlsWithKeyboard() {
        return hideControlsWithKeyboard;
    }
}

package com.zalvevik.gba.settings;

import android.content.SharedPreferences;

/**
 * Key profiles: each maps the emulator buttons to key codes.
 */
public final class KeyProfilesActivity {
    /** Preference holding the active profile: its key codes, one per button mask, comma separated. */
    public static final String ACTIVE_PROFILE = "keyProfile";

    private KeyProfilesActivity() {
    }

    /** Returns the active profile, or null while the user has saved none. */
    public static String getActiveProfile(SharedPreferences preferences) {
        // Null, not an empty string, marks no saved profile; getKeyCodes then returns the
        // defaults.
        return preferences.getString(ACTIVE_PROFILE, null);
    }
}

/*
 * Builds one preference screen by adding four XML preference resources in turn, so their entries
 * appear in the order video, vkeypad, input and cartfeatures.
 */
package com.zalvevik.gba.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zalvevik.gbafree.R;

/**
 * The emulator's settings, one screen of plain preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_video);
        addPreferencesFromResource(R.xml.settings_vkeypad);
        addPreferencesFromResource(R.xml.settings_input);
        addPreferencesFromResource(R.xml.settings_cartfeatures);
    }
}

/*
 * Turns key events on one view into a button bit mask. The constructor registers itself as the
 * view's key listener. loadSettings rebuilds a key-code-to-mask table from the active profile only
 * when the shared changed flag is set. onKey then ORs in or clears the mapped mask on press and
 * release and notifies the listener. detach removes both the listener and the view callback.
 */
package com.zalvevik.gba.input;

import android.content.SharedPreferences;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;

import com.zalvevik.gba.platform.DeviceCompat;
import com.zalvevik.gba.settings.KeyMappingSettings;
import com.zalvevik.gba.settings.KeyProfilesActivity;

/**
 * Maps the key events received by a view to emulator buttons.
 */
public final class KeyboardInput extends InputSource implements View.OnKeyListener {

    private final View view;
    /**
     * Key code to the OR of every button mask bound to it, so one key bound to two buttons sets
     * both.
     */
    private SparseIntArray keyMap = new SparseIntArray(32);

    public KeyboardInput(View view) {
        this.view = view;
        this.view.setOnKeyListener(this);
        // The map starts empty, so without this flag no key would be mapped until the settings
        // changed.
        KeyMappingSettings.keyMapChanged = true; // indicate that loadKeyMap should be called
    }

    public boolean hasPressedKey() {
        for (int i = keyMap.size(); --i >= 0; ) {
            int keyCode = keyMap.keyAt(i);
            int mask = keyMap.valueAt(i);
            if ((mask & 0x100000) != 0) {
                // The first key with this flag decides; the menu key only counts with a permanent menu
                return keyCode != KeyEvent.KEYCODE_MENU || DeviceCompat.hasPermanentMenu(view.getContext());
            }
        }
        return false;
    }

    @Override
    public void detach() {
        super.detach();
        view.setOnKeyListener(null);
    }

    @Override
    public void loadSettings(SharedPreferences preferences) {
        if (KeyMappingSettings.keyMapChanged) {
            loadKeyMap(preferences);
            KeyMappingSettings.keyMapChanged = false;
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        int mask = keyMap.get(keyCode);
        if (mask == 0) {
            // Unmapped keys are not consumed, except the menu key
            return keyCode == KeyEvent.KEYCODE_MENU;
        }
        // Auto-repeats of a held key are still consumed but don't notify again.
        if (keyEvent.getRepeatCount() == 0) {
            switch(keyEvent.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    value |= mask;
                    // setListener must have been called before key events arrive, since onChanged
                    // is called without a check.
                    listener.onChanged();
                    break;
                case KeyEvent.ACTION_UP:
                    value &= ~mask;
                    listener.onChanged();
                    break;
            }
        }
        return true;
    }

    private void loadKeyMap(SharedPreferences preferences) {
        int[] keys = KeyMappingSettings.getKeyCodes(KeyProfilesActivity.getActiveProfile(preferences));
        int[] buttonMasks = KeyMappingSettings.buttonMasks;
        keyMap.clear();

        // Combine the button masks of each mapped key
        for (int i = 0; i < buttonMasks.length; i++) {
            // keys and buttonMasks are read in parallel by index; a key bound to masks 0x1 and 0x2
            // ends up with 0x3.
            if (keys[i] != KeyEvent.KEYCODE_UNKNOWN) {
                keyMap.put(keys[i], keyMap.get(keys[i]) | buttonMasks[i]);
            }
        }
    }

}

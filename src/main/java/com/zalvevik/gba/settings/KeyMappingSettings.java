package com.zalvevik.gba.settings;

import android.view.KeyEvent;

/**
 * Key codes of the emulator buttons.
 */
public final class KeyMappingSettings {
    /** Set when the mapping changes; inputs then rebuild their key maps. */
    public static boolean keyMapChanged = true;

    /** A, B, select, start, right, left, up, down, R, L, turbo A, turbo B, load, save, fast-forward, screenshot, menu. */
    public static final int[] buttonMasks = {
            0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200,
            0x1000, 0x2000, 0x10000, 0x20000, 0x40000, 0x80000, 0x100000,
    };

    // One key per mask; the gamepad's face buttons sit where a MOGA controller has them
    private static final int[] DEFAULT_KEYS = {
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_UNKNOWN, KeyEvent.KEYCODE_UNKNOWN,
            KeyEvent.KEYCODE_UNKNOWN, KeyEvent.KEYCODE_UNKNOWN,
            KeyEvent.KEYCODE_MENU,
    };

    private KeyMappingSettings() {
    }

    /**
     * Returns one key code per entry of buttonMasks: the profile's saved codes, or the defaults when
     * there is no profile or it does not hold one valid code per mask.
     */
    public static int[] getKeyCodes(String profile) {
        if (profile != null) {
            // split drops trailing empty strings, so "1,2," counts two codes; spaces around a code
            // are trimmed.
            String[] codes = profile.split(",");
            // With 17 masks, a profile of "96, 97" holds too few codes and falls back to the
            // defaults.
            if (codes.length == buttonMasks.length) {
                int[] keys = new int[codes.length];
                try {
                    for (int i = 0; i < codes.length; i++) {
                        keys[i] = Integer.parseInt(codes[i].trim());
                    }
                    return keys;
                } catch (NumberFormatException e) {
                    // fall back to the defaults
                }
            }
        }
        // A copy, so callers can change it without altering the defaults.
        return DEFAULT_KEYS.clone();
    }
}

package com.zalvevik.gba.input;

import android.annotation.SuppressLint;
import android.view.KeyEvent;

import com.zalvevik.gba.platform.DeviceCompat;

/**
 * Maps keys to support the iCade physical keyboard. Returns the same event when remapping is not needed.
 */
public final class ICadeKeyMapper {

    // Indexed by letter from A to Z: the action in the top byte and the key code below it, 0 to keep the event
    @SuppressLint("InlinedApi")
    private static final int[] KEY_MAP = new int[] {
            KeyEvent.KEYCODE_DPAD_LEFT,                                     // A
            0,                                                              // B
            (KeyEvent.ACTION_UP << 24) | KeyEvent.KEYCODE_DPAD_RIGHT,       // C
            KeyEvent.KEYCODE_DPAD_RIGHT,                                    // D
            (KeyEvent.ACTION_UP << 24) | KeyEvent.KEYCODE_DPAD_UP,          // E
            (KeyEvent.ACTION_UP << 24) | KeyEvent.KEYCODE_BUTTON_START,     // F
            (KeyEvent.ACTION_UP << 24) | KeyEvent.KEYCODE_BUTTON_A,         // G
            KeyEvent.KEYCODE_BUTTON_L1,                                     // H
            KeyEvent.KEYCODE_BUTTON_X,                                      // I
            KeyEvent.KEYCODE_BUTTON_R1,                                     // J
            KeyEvent.KEYCODE_BUTTON_Y,                                      // K
            KeyEvent.KEYCODE_BUTTON_B,                                      // L
            (KeyEvent.ACTION_UP << 24) | KeyEvent.KEYCODE_BUTTON_X,         // M
            (KeyEvent.ACTION_UP << 24) | KeyEvent.KEYCODE_BUTTON_R1,        // N
            KeyEvent.KEYCODE_BUTTON_A,                                      // O
            (KeyEvent.ACTION_UP << 24) | KeyEvent.KEYCODE_BUTTON_Y,         // P
            (KeyEvent.ACTION_UP << 24) | KeyEvent.KEYCODE_DPAD_LEFT,        // Q
            (KeyEvent.ACTION_UP << 24) | KeyEvent.KEYCODE_BUTTON_L1,        // R
            0,                                                              // S
            (KeyEvent.ACTION_UP << 24) | KeyEvent.KEYCODE_BUTTON_SELECT,    // T
            KeyEvent.KEYCODE_BUTTON_START,                                  // U
            (KeyEvent.ACTION_UP << 24) | KeyEvent.KEYCODE_BUTTON_B,         // V
            KeyEvent.KEYCODE_DPAD_UP,                                       // W
            KeyEvent.KEYCODE_DPAD_DOWN,                                     // X
            KeyEvent.KEYCODE_BUTTON_SELECT,                                 // Y
            (KeyEvent.ACTION_UP << 24) | KeyEvent.KEYCODE_DPAD_DOWN,        // Z
    };

    private ICadeKeyMapper() {
    }

    /**
     * Creates a new ICadeKeyMapper instance if the iCade input method is installed, null otherwise.
     */
    public static ICadeKeyMapper create() {
        // Returns null when no iCade device is paired, so callers must check.
        return isICadeInstalled() ? new ICadeKeyMapper() : null;
    }

    /**
     * Maps a key event to handle the iCade input method if it is currently installed, otherwise returns the event
     * unchanged.
     */
    public static KeyEvent mapIfNeeded(KeyEvent keyEvent) {
        // Checks paired devices on each call, which lists Bluetooth devices every time.
        return isICadeInstalled() ? remap(keyEvent) : keyEvent;
    }

    /**
     * If the event should be discarded, returns null, if it should be remapped, returns a new event, if it should be
     * processed as is, returns the event passed as argument.
     */
    public KeyEvent map(KeyEvent keyEvent) {
        return remap(keyEvent);
    }

    private static boolean isICadeInstalled() {
        // Look for an iCade device
        for (String bluetoothDevice : DeviceCompat.listBluetoothDevices()) {
            if (isICadeInputMethod(bluetoothDevice)) {
                return true;
            }
        }

        return false;
    }

    private static KeyEvent remap(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        // For alphabet keys (a-z), the range of values is [KEYCODE_A (29), KEYCODE_Z (54)]
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            // Index is the letter offset: KEYCODE_A gives 0, KEYCODE_Z gives 25, matching the 26
            // entries.
            int mapped = KEY_MAP[keyCode - KeyEvent.KEYCODE_A];
            if (mapped != 0) {
                // Presses of mapped letters are dropped, their releases become the mapped event
                return keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        ? null
                        : new KeyEvent(mapped >> 24, mapped & 0xffffff);
            }
        }

        return keyEvent;
    }

    private static boolean isICadeInputMethod(String inputMethod) {
        // Spaces around the names only match them as whole words inside a longer device name.
        return inputMethod.contains(" 8-bitty ") || inputMethod.contains(" iCade ");
    }

}

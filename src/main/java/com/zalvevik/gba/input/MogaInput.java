package com.zalvevik.gba.input;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

/**
 * Allows a MOGA controller to play the emulator.
 */
public class MogaInput extends InputSource implements ControllerListener {

    // Pairs of controller key code and button mask
    // Key masks match the DPad and button bits used elsewhere: Left 0x20, Right 0x10, Up 0x40,
    // Down 0x80.
    private static final int[] KEY_TABLE = new int[] {
            21,  32,   // DPad left
            22,  16,   // DPad right
            19,  64,   // DPad up
            20,  128,  // DPad down
            109, 4,    // Select
            108, 8,    // Start
            96,  2,    // Button A
            97,  1,    // Button B
            99,  8192, // Button X
            100, 4096, // Button Y
            102, 512,  // L1
            103, 256,  // R1
            104, 512,  // L2
            105, 256,  // R2
    };

    private final Controller controller;
    private SparseIntArray keyMap;

    public MogaInput(Context context) {
        controller = Controller.getInstance(context);
        // Must run before setListener, since on newer Android versions binding replaces
        // Controller.init().
        MogaBinder.bindPivotService(controller, context); // initializes the controller and binds to the pivot service
        controller.setListener(this, new Handler());
    }

    @Override
    public void detach() {
        controller.exit();
    }

    @Override
    public void onResume() {
        controller.onResume();
    }

    @Override
    public void onPause() {
        controller.onPause();
    }

    @Override
    public void onKeyEvent(KeyEvent keyEvent) {
        // Unknown key codes map to 0 and are ignored.
        int mask = getKeyMap().get(keyEvent.getKeyCode());
        if (mask != 0) {
            switch (keyEvent.getAction()) {
                // Presses OR the mask and releases clear it; L1 and L2 share one mask, so
                // releasing either clears both.
                case KeyEvent.ACTION_DOWN:
                    value |= mask;
                    listener.onChanged();
                    break;
                case KeyEvent.ACTION_UP:
                    value &= ~mask;
                    listener.onChanged();
                    break;
            }
        }
    }

    @Override
    public void onMotionEvent(MotionEvent motionEvent) {
        // Axes 0 and 1 are the left stick, assumed in -1..1.
        float x = motionEvent.getAxisValue(0);
        float y = motionEvent.getAxisValue(1);

        // Clear the DPad bits before applying the stick position
        int newValue = value & ~0xf0;

        // A dead zone of one third of the travel on each side avoids drifting inputs near the
        // center.
        if (x < -0.33333334f) {
            newValue |= 0x20;
        } else if (x > 0.33333334f) {
            newValue |= 0x10;
        }

        if (y < -0.33333334f) {
            newValue |= 0x40;
        } else if (y > 0.33333334f) {
            newValue |= 0x80;
        }

        // Each motion event replaces all DPad bits, so a stick move also drops DPad keys held at
        // the same time.
        setValue(newValue);
    }

    @Override
    public void onStateEvent(StateEvent stateEvent) {
        switch (stateEvent.getState()) {
            case StateEvent.STATE_CONNECTION:
                switch (stateEvent.getAction()) {
                    case StateEvent.ACTION_DISCONNECTED:
                        // Clear any pressed keys on disconnection
                        setValue(0);
                        break;
                    case StateEvent.ACTION_CONNECTED:
                        // On reconnection the state is rebuilt from the hardware instead of kept
                        // from before.
                        collectPressedKeys();
                        break;
                }
                break;
        }
    }

    private void collectPressedKeys() {
        // Read the keys already held down on the controller
        int newValue = 0;
        for (int i = 0; i < KEY_TABLE.length; i += 2) {
            int keyCode = KEY_TABLE[i];
            // getKeyCode returns the key's action state, ACTION_DOWN while it is held.
            if (controller.getKeyCode(keyCode) == KeyEvent.ACTION_DOWN) {
                newValue |= KEY_TABLE[i + 1];
            }
        }

        setValue(newValue);
    }

    private SparseIntArray getKeyMap() {
        if (keyMap == null) {
            // Built lazily on first key event and then reused.
            keyMap = new SparseIntArray(32);
            for (int i = 0; i < KEY_TABLE.length; i += 2) {
                int keyCode = KEY_TABLE[i];
                int mask = KEY_TABLE[i + 1];
                keyMap.put(keyCode, mask);
            }
        }

        return keyMap;
    }

}

package com.zalvevik.gba.input;

import android.content.SharedPreferences;

/**
 * Base class for input sources used by the emulator, such as the different types of gamepads and tilt input.
 */
public class InputSource {

    /**
     * Notified after the value changes; sources call it directly, so a listener must be set before
     * input arrives.
     */
    public interface ChangeListener {
        /** Callback method invoked when this input's value changes. */
        void onChanged();
    }

    /** Input value accumulated by this source. */
    protected int value;

    /** Listener of this input source. */
    protected ChangeListener listener;

    /**
     * Returns the current input value.
     */
    public final int getValue() {
        return value;
    }

    /** Sets listener of this input source. */
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the listener.
     */
    public void detach() {
        // After this, any input event reaching setValue will fail until a new listener is set.
        listener = null;
    }

    /**
     * Updates the value and notifies the listener if it changed.
     *
     * @param newValue The new value.
     */
    protected void setValue(int newValue) {
        if (value != newValue) {
            value = newValue;
            // Throws if no listener is set; only calls when the value actually differs.
            listener.onChanged();
        }
    }

    /** Called to load settings from the app. */
    public void loadSettings(SharedPreferences preferences) {
        // Nothing to do
    }

    public void onResume() {
        // Nothing to do
    }

    public void onPause() {
        // Nothing to do
    }
}

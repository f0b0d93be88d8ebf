package com.zalvevik.gba;

/**
 * The game screen as the peripherals see it: it owns the console and hands button, light and
 * rumble events to one listener of each kind.
 */
public interface EmulatorHost {

    /** Hears every change of the pressed buttons. */
    interface ButtonListener {
        /**
         * Gets the bit sets after and before the change.
         */
        void onInputChanged(int newInput, int oldInput);
    }

    /** Started while the game screen is in front, stopped when it leaves. */
    interface LightListener {
        void start();

        void stop();
    }

    /** Updated once a frame. */
    interface RumbleListener {
        void update();
    }

    /** Replaces the button listener; null removes it. */
    void setButtonListener(ButtonListener listener);

    /** Replaces the light listener; null removes it. */
    void setLightListener(LightListener listener);

    /** Replaces the rumble listener; null removes it. */
    void setRumbleListener(RumbleListener listener);

    /**
     * The console this host runs once a frame.
     */
    Console getConsole();
}

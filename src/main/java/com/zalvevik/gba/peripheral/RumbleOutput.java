/*
 * Links console rumble to the device vibrator. The constructor registers as the rumble listener
 * and turns rumble on. update fills a reused 32-entry buffer with the console's pattern and plays
 * it when the console reports one. detach undoes both.
 */
package com.zalvevik.gba.peripheral;

import android.os.Vibrator;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorHost;

/**
 * Turns Rumble on in the emulator and vibrates the device with the emulator's rumble pattern.
 */
public final class RumbleOutput implements Peripheral, EmulatorHost.RumbleListener {
    private final Vibrator vibrator;
    private final EmulatorHost emulator;
    private final Console console;
    private final long[] rumblePattern = new long[32];

    public RumbleOutput(Vibrator vibrator, EmulatorHost emulator) {
        this.vibrator = vibrator;
        this.emulator = emulator;
        this.emulator.setRumbleListener(this);
        this.console = this.emulator.getConsole();
        this.console.enableRumble(true);
    }

    @Override
    public void detach() {
        this.emulator.setRumbleListener(null);
        this.console.enableRumble(false);
    }

    @Override
    public void update() {
        if (this.console.getRumblePattern(this.rumblePattern)) {
            // A repeat index of -1 plays the pattern once.
            this.vibrator.vibrate(this.rumblePattern, -1);
        }
    }
}

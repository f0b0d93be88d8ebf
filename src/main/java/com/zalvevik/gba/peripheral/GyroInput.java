/*
 * Sets the console's gyro value from buttons. It registers as the host's button listener. When
 * left, right or B changes, it sets the gyro to -50 or 50, to -200 or 200 with B held, or to 0
 * when neither direction is held.
 */
package com.zalvevik.gba.peripheral;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorHost;

/**
 * Allows emulating the gyro sensor using the DPad.
 */
public final class GyroInput implements Peripheral, EmulatorHost.ButtonListener {
    private final EmulatorHost emulator;
    private final Console console;

    public GyroInput(EmulatorHost emulator) {
        this.emulator = emulator;
        this.emulator.setButtonListener(this);
        this.console = this.emulator.getConsole();
    }

    @Override
    public void detach() {
        this.emulator.setButtonListener(null);
    }

    @Override
    public void onInputChanged(int newInput, int oldInput) {
        // DPad Left and Right rotate, holding B rotates faster
        if (((oldInput ^ newInput) & 0x32) != 0) {
            boolean buttonB = (newInput & 0x02) != 0;
            int value = 0;
            // Left is checked first, so it wins when both directions are held.
            if ((newInput & 0x20) != 0) {
                value = buttonB ? -200 : -50;
            } else if ((newInput & 0x10) != 0) {
                value = buttonB ? 200 : 50;
            }
            this.console.setGyroValue(value);
        }
    }

}

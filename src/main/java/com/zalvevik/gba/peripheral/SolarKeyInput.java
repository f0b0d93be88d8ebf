package com.zalvevik.gba.peripheral;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorHost;

/**
 * Allows emulating the solar sensor using a key press.
 */
public final class SolarKeyInput implements Peripheral, EmulatorHost.ButtonListener {
    private final EmulatorHost emulator;
    private final Console console;
    /**
     * Starts at 0, the dimmest level, without being sent to the console until a level change.
     */
    private int lastLevel;

    public SolarKeyInput(EmulatorHost emulator) {
        this.emulator = emulator;
        this.emulator.setButtonListener(this);
        this.console = this.emulator.getConsole();
    }

    /**
     * Levels outside 0..10 are clamped to the ends of LightSensorInput.solarValues, so repeated
     * presses at an end do nothing.
     */
    public void setSolarLevel(int level) {
        // Clamp
        if (level < 0) {
            level = 0;
        } else if (level > 10) {
            level = 10;
        }

        // Skips the console call when clamping leaves the level unchanged.
        if (this.lastLevel == level) {
            return;
        }

        this.lastLevel = level;
        this.console.setSolarValue(LightSensorInput.solarValues[this.lastLevel]);
    }

    @Override
    public void detach() {
        this.emulator.setButtonListener(null);
    }

    @Override
    public void onInputChanged(int newInput, int oldInput) {
        // DPad Left and Right change the level,
        // L must be held at the same time to avoid accidental usage.

        int lr = ((oldInput ^ newInput) & newInput) & 0x30;
        if (lr != 0) {
            if ((newInput & 0x200) != 0) {
                int currentLevel = this.lastLevel;
                // Left lowers the level, Right raises it; Left wins if both were pressed in the
                // same event.
                setSolarLevel((lr & 0x20) != 0 ? currentLevel - 1 : currentLevel + 1);
            }
        }
    }

}

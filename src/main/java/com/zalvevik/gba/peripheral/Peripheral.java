package com.zalvevik.gba.peripheral;

/**
 * A cartridge peripheral attached to the game screen.
 */
public interface Peripheral {
    /** Unregisters from the game screen. */
    void detach();
}

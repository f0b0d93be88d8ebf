/*
 * STAND-IN for the emulator core, which no served package provides. It loads the ROM file, takes
 * the keys of each frame and shows one solid colour in a 240x160 RGB 565 frame; it emulates no
 * game. It keeps what the cartridge peripherals set, and its cartridge never rumbles.
 */
package com.zalvevik.gba;

import java.io.File;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.Arrays;

public class Console {
    public static final int WIDTH = 240;
    public static final int HEIGHT = 160;
    /** The frame's colour, RGB 565 (a dark teal). */
    public static final short COLOR = (short) 0x0C51;

    private final short[] pixels = new short[WIDTH * HEIGHT];
    private final ShortBuffer video = ShortBuffer.wrap(pixels);
    private boolean romLoaded;
    private int keys;
    private int gyroValue;
    private int solarValue;
    private boolean rumbleEnabled;

    /** Reads the ROM file; false when it can't be read or is empty. */
    public boolean loadRom(String path) {
        try {
            romLoaded = Files.readAllBytes(new File(path).toPath()).length > 0;
        } catch (IOException e) {
            romLoaded = false;
        }
        return romLoaded;
    }

    /** Runs one frame with the given keys, leaving the frame in getVideoBuffer(). */
    public void runFrame(int keys) {
        this.keys = keys;
        Arrays.fill(pixels, romLoaded ? COLOR : 0);
        video.rewind();
    }

    /** The last frame, 240x160 RGB 565, positioned at its start. */
    public ShortBuffer getVideoBuffer() {
        return video;
    }

    /** The keys of the last frame. */
    public int getKeys() {
        return keys;
    }

    public void setGyroValue(int value) {
        gyroValue = value;
    }

    public int getGyroValue() {
        return gyroValue;
    }

    public void setSolarValue(int value) {
        solarValue = value;
    }

    public int getSolarValue() {
        return solarValue;
    }

    public void enableRumble(boolean enabled) {
        rumbleEnabled = enabled;
    }

    public boolean isRumbleEnabled() {
        return rumbleEnabled;
    }

    /** Fills the pattern with on/off durations when the game has rumbled; this cartridge never does. */
    public boolean getRumblePattern(long[] pattern) {
        return false;
    }
}

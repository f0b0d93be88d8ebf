package com.zalvevik.gba.platform;

/**
 * Tactile feedback for on-screen touch controls, through the view's haptics
 * or the vibrator.
 */
public interface Haptics {

    /**
     * Plays a short feedback pulse.
     */
    public void performFeedback();
}

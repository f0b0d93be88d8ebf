/*
 * Turns a touch's normalized x into one or both of two key bits: negative x gives primaryKey,
 * otherwise secondaryKey.
 */
package com.zalvevik.gba.touch;

class ButtonPairZone extends TouchZone {
    private final int primaryKey, secondaryKey;
    private boolean pressOnly;

    public ButtonPairZone(int primary, int secondary) {
        primaryKey = primary;
        secondaryKey = secondary;
    }

    public void setPressOnly(boolean value) {
        pressOnly = value;
    }

    @Override
    protected int computeKey(float normalizedX, float normalizedY) {
        int key = 0;
        if (pressOnly) {
            // With pressOnly the two ranges overlap, so -0.2 < x < 0.2 yields both bits: x = 0
            // gives primaryKey | secondaryKey, while x = -0.5 gives only primaryKey.
            if (normalizedX < 0.2f) {
                key |= primaryKey;
            }
            if (normalizedX > -0.2f) {
                key |= secondaryKey;
            }
        } else {
            if (normalizedX < 0) {
                key = primaryKey;
            } else {
                key = secondaryKey;
            }
        }
        return key;
    }
}

/*
 * Turns a touch's normalized position into direction key bits. It gives either one direction,
 * chosen by the dominant axis, or up to two bits from separate thresholds on each axis.
 */
package com.zalvevik.gba.touch;

class DpadZone extends TouchZone {
    private final int leftKey, rightKey, downKey, upKey;
    private boolean fourWay;

    public DpadZone(int left, int right, int down, int up) {
        leftKey = left;
        rightKey = right;
        downKey = down;
        upKey = up;
    }

    public final void setFourWay(boolean value) {
        fourWay = value;
    }

    @Override
    protected int computeKey(float normalizedX, float normalizedY) {
        int key = 0;
        if (fourWay) {
            // Ties such as (0.5, 0.5) go to the horizontal axis, so four-way mode always returns
            // exactly one key.
            if (Math.abs(normalizedX) >= Math.abs(normalizedY)) {
                // left or right direction
                if (normalizedX < 0) {
                    key = leftKey;
                } else {
                    key = rightKey;
                }
            } else {
                // up or down direction
                if (normalizedY < 0) {
                    key = upKey;
                } else {
                    key = downKey;
                }
            }
        } else {
            // horizontal axis
            if (normalizedX < -0.33333334f) {
                key |= leftKey;
            } else if (normalizedX > +0.33333334f) {
                key |= rightKey;
            }

            // vertical axis
            if (normalizedY < -0.33333334f) {
                key |= upKey;
            } else if (normalizedY > +0.33333334f) {
                key |= downKey;
            }
        }
        return key;
    }
}

/*
 * STAND-IN for the MOGA controller SDK (a device, not rebuilt here): the left stick, axis 0 across
 * and axis 1 down, each from -1 to 1.
 */
package com.bda.controller;

public final class MotionEvent {
    private final float x;
    private final float y;

    public MotionEvent(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getAxisValue(int axis) {
        return axis == 0 ? x : axis == 1 ? y : 0;
    }
}

/*
 * Reports the same key bits wherever in or near the zone the touch lands.
 */
package com.zalvevik.gba.touch;

class ConstantZone extends TouchZone {
    private int fixedValue;

    public ConstantZone(int value) {
        fixedValue = value;
    }

    @Override
    protected int computeKey(float x, float y) {
        return fixedValue;
    }
}

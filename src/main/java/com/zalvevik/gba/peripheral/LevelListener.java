/*
 * A callback interface that receives a new integer level.
 */
package com.zalvevik.gba.peripheral;

public interface LevelListener {
    void onLevelChanged(int newLevel);
}

package com.zalvevik.gba.peripheral;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorHost;

/**
 * Listens to the light sensor and updates the console's solar value.
 */
public final class LightSensorInput implements SensorEventListener, Peripheral, EmulatorHost.LightListener {
    // Solar value for each level, and the light thresholds between levels in Lux
    public static final int[] solarValues = { 232, 224, 219, 210, 200, 186, 170, 152, 130, 104, 80 };
    /**
     * Ten thresholds split the Lux range into eleven levels, one per entry of solarValues, so both
     * arrays must stay in step and sorted ascending.
     */
    private static final float[] lightThresholds = { 300, 1000, 2000, 5000, 8000, 12000, 16000, 20000, 30000, 50000 };

    private final SensorManager sensorManager;
    private final Sensor lightSensor;
    private final EmulatorHost emulator;
    private final Console console;

    public LightSensorInput(SensorManager sensorManager, EmulatorHost emulator) {
        this.sensorManager = sensorManager;
        this.lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        this.emulator = emulator;
        // The console reference is taken after registering, and is used from sensor callbacks
        // between start and stop.
        this.emulator.setLightListener(this);
        this.console = this.emulator.getConsole();
    }

    @Override
    public void detach() {
        this.emulator.setLightListener(null);
    }

    @Override
    public void start() {
        // Start listening to the light sensor
        this.sensorManager.registerListener(this, this.lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void stop() {
        // Stop listening to the light sensor
        this.sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Unused
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Search the input level corresponding to the current Lux value, by doing a binary search
        float light = event.values[0];
        // After the search, minLevel is the count of thresholds at or below the reading, always in
        // 0..10. For example 1500 Lux gives level 2 and solar value 219; below 300 gives level 0.
        int minLevel = 0;
        int maxLevel = lightThresholds.length - 1;
        int level;
        float lightLevel;
        while (minLevel <= maxLevel) {
            level = (minLevel + maxLevel) / 2;
            lightLevel = lightThresholds[level];
            if (light < lightLevel) {
                maxLevel = level - 1;
            } else if (light > lightLevel) {
                minLevel = level + 1;
            } else {
                // A value equal to a threshold belongs to the level above it
                minLevel = level + 1;
                break;
            }
        }

        // Brighter light picks a smaller solar value, since solarValues decreases with level.
        this.console.setSolarValue(solarValues[minLevel]);
    }

}

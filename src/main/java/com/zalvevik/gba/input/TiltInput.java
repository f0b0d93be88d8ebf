/*
 * Turns device tilt into button bits. While resumed, an orientation-sensor listener rotates the
 * sensor angles into screen-relative X and Y. It compares each against a threshold and sets value
 * from a four-entry mask table. loadSettings picks the mask table and the threshold, so it must
 * run before onResume, because the listener indexes axisMasks. Events are ignored until a listener
 * is set.
 */
package com.zalvevik.gba.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Listens to the orientation sensor and updates arrow keys accordingly, to be used as gamepad input.
 */
public final class TiltInput extends InputSource {

    /**
     * Tilt thresholds in degrees, from least sensitive (30) to most sensitive (1), indexed by the
     * stored sensitivity step.
     */
    private static final float[] SENSITIVITY_STEPS = {30, 20, 15, 10, 8, 6, 5, 3, 2, 1};
    // Masks for tilting left, right, up and down
    private static final int[] DPAD_MASKS = {32, 16, 64, 128};
    /**
     * Only left and right tilt set bits here; up and down map to 0.
     */
    private static final int[] LEFT_RIGHT_MASKS = {32, 16, 0, 0};
    /**
     * Left and right tilt produce 512 and 256, the masks the MOGA table gives L1 and R1.
     */
    private static final int[] TL_TR_MASKS = {512, 256, 0, 0};

    private final SensorManager sensorManager;
    private final Display display;
    /**
     * Step 7 (3 degrees) until loadSettings replaces it.
     */
    private float sensitivity = SENSITIVITY_STEPS[7];
    private int[] axisMasks;
    private final SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            if (listener == null) {
                return; // no listener yet
            }

            // Map the sensor axes to the screen rotation
            float tiltX; // smaller: left, larger: right
            float tiltY; // smaller: down, larger: up
            // Each case swaps or negates pitch (values[1]) and roll (values[2]) so tiltX and tiltY
            // follow the screen; any other rotation uses the upright mapping.
            switch (display.getOrientation()) {
                case Surface.ROTATION_90:
                    tiltX = -event.values[1];
                    tiltY = -event.values[2];
                    break;
                case Surface.ROTATION_180:
                    tiltX = +event.values[2];
                    tiltY = -event.values[1];
                    break;
                case Surface.ROTATION_270:
                    tiltX = +event.values[1];
                    tiltY = +event.values[2];
                    break;
                case Surface.ROTATION_0:
                default:
                    tiltX = -event.values[2];
                    tiltY = +event.values[1];
                    break;
            }

            int newValue = 0;

            // With sensitivity 3, tiltX -5 sets axisMasks[0] and tiltX 2 sets nothing; each axis
            // adds at most one direction.
            if (tiltX < -sensitivity) {
                newValue |= axisMasks[0];
            } else if (tiltX > + sensitivity) {
                newValue |= axisMasks[1];
            }

            if (tiltY < -sensitivity) {
                // The mask order is left, right, up, down, so a down tilt (negative tiltY) uses
                // index 3.
                newValue |= axisMasks[3];
            } else if (tiltY > + sensitivity) {
                newValue |= axisMasks[2];
            }

            // setValue notifies only when the bits differ from the last value.
            setValue(newValue);
        }
    };

    public TiltInput(Context context) {
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    @Override
    public void loadSettings(SharedPreferences preferences) {
        axisMasks = selectMasks(preferences.getString("useSensor", null));
        // Steps outside 0 to 9 are clamped, e.g. 12 becomes 9 (threshold 1); a missing setting
        // gives step 5 (threshold 6).
        int sensitivityStep = preferences.getInt("sensorSensitivity", 5);
        if (sensitivityStep < 0) {
            sensitivityStep = 0;
        }
        if (sensitivityStep >= SENSITIVITY_STEPS.length) {
            sensitivityStep = SENSITIVITY_STEPS.length - 1;
        }
        sensitivity = SENSITIVITY_STEPS[sensitivityStep];
    }

    @Override
    public void onResume() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        // The last value is kept while paused, since it isn't reset here.
        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * A null or unknown name falls back to the DPad masks.
     */
    private static int[] selectMasks(String configName) {
        if ("left_right".equals(configName)) {
            return LEFT_RIGHT_MASKS;
        }
        if ("tl_tr".equals(configName)) {
            return TL_TR_MASKS;
        }
        return DPAD_MASKS;
    }

}

/*
 * Tests the peripherals that sit between the host and the console. GyroInput and SolarKeyInput
 * listen for button changes, LightSensorInput turns light readings into solar values, and
 * RumbleOutput hands the console's vibration pattern to the Vibrator. Each one registers its
 * listener on the Host when it is built and clears it on detach, which the tests check by the Host
 * field going back to null.
 */
package com.zalvevik.gba.peripheral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PeripheralsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int rumbles;
    /**
     * Fills in a 0 ms wait and a 40 ms vibration and counts the calls in rumbles, reporting a new
     * pattern only on the first call.
     */
    private final Console console = new Console() {
        @Override
        public boolean getRumblePattern(long[] pattern) {
            pattern[0] = 0;
            pattern[1] = 40;
            return ++rumbles == 1; // one new pattern, then none
        }
    };
    private final Host host = new Host();

    /**
     * Keeps whichever listener each peripheral registers, so a test can fire it directly; a null
     * field means none is registered.
     */
    private class Host implements EmulatorHost {
        ButtonListener buttons;
        LightListener light;
        RumbleListener rumble;

        @Override public void setButtonListener(ButtonListener listener) { buttons = listener; }
        @Override public void setLightListener(LightListener listener) { light = listener; }
        @Override public void setRumbleListener(RumbleListener listener) { rumble = listener; }
        @Override public Console getConsole() { return console; }
    }

    @Test
    public void gyroTurnsWithLeftAndRightAndFasterWithB() {
        GyroInput gyro = new GyroInput(host);
        // Left gives -50. Adding B (0x22) makes it four times as large, -200, and right gives the
        // opposite sign.
        host.buttons.onInputChanged(0x20, 0);
        assertEquals(-50, console.getGyroValue());
        host.buttons.onInputChanged(0x22, 0x20);
        assertEquals(-200, console.getGyroValue());
        host.buttons.onInputChanged(0x12, 0x22);
        assertEquals(200, console.getGyroValue());
        host.buttons.onInputChanged(0x10, 0x12);
        assertEquals(50, console.getGyroValue());
        host.buttons.onInputChanged(0x11, 0x10); // A does not turn
        // Set by hand: if releasing A while right is still held rewrote the value, it would go
        // back to 50.
        console.setGyroValue(7);
        host.buttons.onInputChanged(0x10, 0x11);
        assertEquals(7, console.getGyroValue());
        host.buttons.onInputChanged(0, 0x10);
        assertEquals(0, console.getGyroValue());
        gyro.detach();
        assertNull(host.buttons);
    }

    /**
     * Sends one light reading in lux to every listener registered for the light sensor.
     */
    private void light(SensorManager sensors, float lux) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[] { lux }).build());
    }

    @Test
    public void theLightSensorPicksTheSolarLevelOfItsThresholds() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        LightSensorInput input = new LightSensorInput(sensors, host);
        // Listening starts only when the host calls start on the light listener.
        host.light.start();
        light(sensors, 299);
        assertEquals(232, console.getSolarValue());
        light(sensors, 1000); // equal to a threshold: the level above
        assertEquals(219, console.getSolarValue());
        light(sensors, 1500);
        assertEquals(219, console.getSolarValue());
        light(sensors, 50000);
        assertEquals(80, console.getSolarValue());
        host.light.stop();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        input.detach();
        assertNull(host.light);
    }

    @Test
    public void solarKeysStepTheLevelWhileLIsHeldAndStopAtTheEnds() {
        SolarKeyInput input = new SolarKeyInput(host);
        host.buttons.onInputChanged(0x10, 0); // right without L
        assertEquals(0, console.getSolarValue());
        // With L (0x200) held, right steps the level up by one, to 224.
        host.buttons.onInputChanged(0x210, 0x200);
        assertEquals(224, console.getSolarValue());
        host.buttons.onInputChanged(0x200, 0x210);
        // Left then steps back down, to 232.
        host.buttons.onInputChanged(0x220, 0x200);
        assertEquals(232, console.getSolarValue());
        console.setSolarValue(0);
        host.buttons.onInputChanged(0x220, 0x200);
        assertEquals(0, console.getSolarValue()); // below level 0: not sent again
        // Twelve right presses reach 80 and it stays there at the top end.
        for (int i = 0; i < 12; i++) {
            host.buttons.onInputChanged(0x210, 0x200);
        }
        assertEquals(80, console.getSolarValue());
        // -4 is out of range and is clamped to level 0, which is sent as 232.
        input.setSolarLevel(-4);
        assertEquals(232, console.getSolarValue());
        input.detach();
        assertNull(host.buttons);
    }

    @Test
    public void rumbleHandsTheConsolesPatternToTheVibrator() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        RumbleOutput rumble = new RumbleOutput(vibrator, host);
        // Building RumbleOutput switches rumble on in the console.
        assertTrue(console.isRumbleEnabled());
        host.rumble.update();
        // Only the first two entries of the vibrator's pattern are compared, the ones the console
        // filled in.
        assertArrayEquals(new long[] { 0, 40 }, java.util.Arrays.copyOf(shadowOf(vibrator).getPattern(), 2));
        host.rumble.update();
        // The second update asked the console again, and the console reported no new pattern.
        assertEquals(2, rumbles);
        rumble.detach();
        assertNull(host.rumble);
        assertFalse(console.isRumbleEnabled());
    }
}

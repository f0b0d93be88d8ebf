/*
 * Exercises the input sources that turn device events into the emulator's button bits: the
 * keyboard with its stored key profile, the iCade mapper that rewrites key releases, the
 * orientation-sensor tilt input and the MOGA controller. Each source reports its pressed bits
 * through getValue() and tells a ChangeListener, counted here in changes, when they change.
 * Settings go into the default SharedPreferences and are read by loadSettings. Sensor and
 * controller events come in through Robolectric shadows, or, for the controller, through a private
 * field read by reflection. The bits follow the test names and comments, such as 1 for A, 0x20 for
 * left and 0x40 for up.
 */
package com.zalvevik.gba.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;


import com.bda.controller.Controller;
import com.bda.controller.IControllerService;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.zalvevik.gba.settings.KeyMappingSettings;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class InputSourcesTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    /**
     * Incremented by counter. JUnit builds a new test instance for each method, so it starts at
     * zero in every test.
     */
    private int changes;
    private final InputSource.ChangeListener counter = new InputSource.ChangeListener() {
        @Override
        public void onChanged() {
            changes++;
        }
    };

    /**
     * Builds a key event with down and event times of 0 and the given repeat count, and returns
     * whether the view consumed it.
     */
    private static boolean key(View view, int action, int code, int repeat) {
        return view.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    @Test
    public void keyboardInputPressesTheActiveProfilesKeys() {
        // A on Z, menu on F1; the rest keep no key
        preferences.edit().putString("keyProfile", "54,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,131").commit();
        View view = new View(activity);
        KeyboardInput input = new KeyboardInput(view);
        input.setListener(counter);
        input.loadSettings(preferences);
        assertTrue(key(view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0));
        assertEquals(1, input.getValue());
        assertTrue(key(view, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z, 0));
        assertTrue(key(view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 1)); // a repeat: ignored
        assertEquals(0, input.getValue());
        // Two notifications came, one for the press and one for the release; the repeat sent none.
        assertEquals(2, changes);
        assertFalse(key(view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0)); // not in this profile
        assertTrue(key(view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0)); // consumed all the same
        assertTrue(input.hasPressedKey()); // the menu has a key of its own
        assertFalse(KeyMappingSettings.keyMapChanged);
        // After detach the view no longer hands keys to the input, so even Z goes unconsumed.
        input.detach();
        assertFalse(key(view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0));
    }

    @Test
    public void keyboardInputFallsBackToTheDefaultKeys() {
        preferences.edit().putString("keyProfile", "1,2,3").commit(); // not one code per button
        View view = new View(activity);
        KeyboardInput input = new KeyboardInput(view);
        input.setListener(counter);
        input.loadSettings(preferences);
        key(view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0);
        key(view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0);
        key(view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y, 0);
        key(view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0);
        // Pressed keys add up: four downs with no ups leave all four bits set together.
        assertEquals(0x20 | 1 | 0x1000 | 0x100000, input.getValue());
        assertTrue(input.hasPressedKey()); // the menu key, on a device with a permanent one
        // The same input's answer flips with the view configuration alone, without loading
        // settings again.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        assertFalse(input.hasPressedKey());
    }

    @Test
    public void iCadeDropsPressesAndMapsReleases() {
        // No bonded iCade device exists yet, so create returns null and mapIfNeeded hands back the
        // very same event.
        assertNull(ICadeKeyMapper.create());
        KeyEvent w = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W);
        assertSame(w, ICadeKeyMapper.mapIfNeeded(w));

        // Bluetooth access is granted before create() looks through the bonded devices, where it
        // finds this one by the name set below.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("ION iCade Core");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ICadeKeyMapper mapper = ICadeKeyMapper.create();
        assertNull(mapper.map(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W)));
        KeyEvent up = mapper.map(w); // W's release: up goes down
        assertEquals(KeyEvent.ACTION_DOWN, up.getAction());
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, up.getKeyCode());
        up = mapper.map(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_E)); // E's release: up goes up
        assertEquals(KeyEvent.ACTION_UP, up.getAction());
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, up.getKeyCode());
        KeyEvent b = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B);
        assertSame(b, ICadeKeyMapper.mapIfNeeded(b));
    }

    /**
     * Sends one orientation event straight to every registered listener, with values in azimuth,
     * pitch, roll order, then reads the input's bits. A paused input has no listener and sees
     * nothing.
     */
    private int tilt(TiltInput input, float pitch, float roll) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
            listener.onSensorChanged(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                    .setValues(new float[] { 0, pitch, roll }).build());
        }
        return input.getValue();
    }

    /**
     * Stores the direction mask and the sensitivity and makes sure an orientation sensor exists.
     * It then loads the settings and resumes, so the input registers its listener.
     */
    private TiltInput tiltInput(String masks, int sensitivity) {
        preferences.edit().putString("useSensor", masks).putInt("sensorSensitivity", sensitivity).commit();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Checked first because one test builds several inputs and would otherwise add the sensor
        // again.
        if (sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        }
        TiltInput input = new TiltInput(activity);
        input.setListener(counter);
        input.loadSettings(preferences);
        input.onResume();
        return input;
    }

    @Test
    public void tiltPressesTheDirectionOnScreenInEveryRotation() {
        TiltInput input = tiltInput("dpad", 5); // 6 degrees
        assertEquals(0x40, tilt(input, 10, 0));
        assertEquals(0x20, tilt(input, 0, 10));
        // Negative pitch and roll press down and right at once, because the two axes are judged
        // separately.
        assertEquals(0x10 | 0x80, tilt(input, -10, -10));
        // 6 equals the 6-degree threshold and presses nothing, so a tilt must go past it.
        assertEquals(0, tilt(input, 6, 0)); // inside the band
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        // With the display rotated, the same forward pitch of 10 gives left at 90, down at 180 and
        // right at 270 degrees, following the direction on screen.
        assertEquals(0x20, tilt(input, 10, 0));
        display.setRotation(Surface.ROTATION_180);
        assertEquals(0x80, tilt(input, 10, 0));
        display.setRotation(Surface.ROTATION_270);
        assertEquals(0x10, tilt(input, 10, 0));
        input.onPause();
        // onPause unregisters the listener.
        assertTrue(shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
    }

    @Test
    public void tiltMasksAndSensitivityFollowTheSettings() {
        TiltInput input = tiltInput("left_right", 5);
        // The left_right mask ignores pitch, so only roll presses anything.
        assertEquals(0, tilt(input, 10, 0));
        assertEquals(0x20, tilt(input, 0, 10));
        // The old input is paused before the next one is built, which leaves a single registered
        // listener for tilt() to feed.
        input.onPause();
        input = tiltInput("tl_tr", -3); // clamped to 30 degrees
        // 20 degrees is inside the clamped 30-degree band; 40 goes past it and presses 0x200.
        assertEquals(0, tilt(input, 0, 20));
        assertEquals(0x200, tilt(input, 0, 40));
        input.onPause();
        input = tiltInput("tl_tr", 99); // clamped to 1 degree
        // At 1 degree a roll of -2 is enough, and that side gives 0x100.
        assertEquals(0x100, tilt(input, 0, -2));
    }

    @Test
    public void mogaPressesMappedKeysAndTheStickOutsideItsDeadZone() throws Exception {
        // Registered before MogaInput is built, so that a service answering the IControllerService
        // intent can be resolved.
        ResolveInfo pivot = new ResolveInfo();
        pivot.serviceInfo = new ServiceInfo();
        pivot.serviceInfo.packageName = "com.bda.pivot";
        pivot.serviceInfo.name = "com.bda.pivot.ControllerService";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(IControllerService.class.getName()), pivot);
        MogaInput input = new MogaInput(activity);
        input.setListener(counter);
        // The Controller is private, and reading it by reflection lets the test dispatch events
        // into it directly.
        Field field = MogaInput.class.getDeclaredField("controller");
        field.setAccessible(true);
        Controller controller = (Controller) field.get(input);

        // A first argument of 0 presses a key, and the later event with 1 releases the same key.
        controller.dispatchEvent(new com.bda.controller.KeyEvent(0, 96)); // the gamepad's A: B
        controller.dispatchEvent(new com.bda.controller.KeyEvent(0, 108)); // start
        controller.dispatchEvent(new com.bda.controller.KeyEvent(0, 1)); // not mapped
        // Queued main-looper work runs before the value is read.
        shadowOf(Looper.getMainLooper()).idle();
        // B's bit 2 plus start's 8; the unmapped code adds nothing.
        assertEquals(2 | 8, input.getValue());
        controller.dispatchEvent(new com.bda.controller.KeyEvent(1, 96));
        controller.dispatchEvent(new MotionEvent(0.3f, -0.3f));
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the gamepad's A clears B's bit and leaves start. The stick at 0.3, -0.3 stays
        // inside the dead zone.
        assertEquals(8, input.getValue());
        controller.dispatchEvent(new MotionEvent(-0.5f, 0.6f));
        shadowOf(Looper.getMainLooper()).idle();
        // At -0.5, 0.6 the stick leaves the dead zone, giving left 0x20 and down 0x80 on top of
        // start.
        assertEquals(8 | 0x20 | 0x80, input.getValue());
        controller.dispatchEvent(new StateEvent(1, 0)); // disconnected
        shadowOf(Looper.getMainLooper()).idle();
        // A disconnect clears every bit, start included.
        assertEquals(0, input.getValue());
        controller.dispatchEvent(new StateEvent(1, 1)); // connected again, start still held
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, input.getValue());
        input.detach();
    }
}

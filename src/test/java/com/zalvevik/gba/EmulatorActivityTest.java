/*
 * Drives the whole EmulatorActivity under Robolectric. start() opens a small file as a game, hands
 * the activity an 800x480 BitmapHolder and runs one frame. Each test then feeds in touches or keys
 * and checks the console, the drawn pixels or the started activity. Preferences are written before
 * start(), so the activity reads them as it is created. Time moves only when frame() idles the
 * main looper, so every input is followed by a frame before its effect is checked.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zalvevik.gba.settings.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EmulatorActivityTest {
    // At density 1 on 800x480 the default layout puts the d-pad at (10,326)-(154,470) and the menu at (10,0)-(48,38)
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private final BitmapHolder display = new BitmapHolder(800, 480);
    private ActivityController<EmulatorActivity> controller;
    private EmulatorActivity activity;

    /**
     * Robolectric's setup() runs create, start and resume. surfaceChanged is then called by hand
     * because BitmapHolder never reports surface events, and the frame after it draws the first
     * picture.
     */
    private void start() throws Exception {
        File rom = new File(app.getFilesDir(), "data/game.gba");
        // The data directory may not exist yet, and without it FileOutputStream would throw
        // FileNotFoundException.
        rom.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(rom)) {
            out.write(new byte[] { 1, 2, 3, 4 });
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom), app, EmulatorActivity.class);
        controller = Robolectric.buildActivity(EmulatorActivity.class, intent).setup();
        activity = controller.get();
        activity.surfaceChanged(display, PixelFormat.RGB_565, 800, 480);
        frame();
    }

    /**
     * Advances the main looper's clock by 16 ms and runs every task that falls due within that
     * span.
     */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Sends the event to the first child of the content view, which is the view the activity put
     * on screen, with the down and event times both now and no meta state.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        frame();
    }

    @Test
    public void aFrameDrawsTheVideoAndTheOverlay() throws Exception {
        start();
        assertTrue(display.posted > 0);
        // (400,200) lies inside the video, which spans x 40 to 760 at this size. Each channel may
        // be off by up to 8 because the ints widen to the double-with-delta overload.
        int video = display.bitmap.getPixel(400, 200);
        assertEquals(8, Color.red(video), 8);
        assertEquals(138, Color.green(video), 8);
        assertEquals(140, Color.blue(video), 8);
        // (82,398) is the centre of the d-pad: (10+154)/2 and (326+470)/2.
        assertEquals(0xFF4A6FA5, display.bitmap.getPixel(82, 398)); // the d-pad's colour
        assertEquals(Color.BLACK, display.bitmap.getPixel(5, 200)); // beside the video
    }

    @Test
    public void aTouchOnTheDpadsLeftReachesTheConsoleAndTheButtonListener() throws Exception {
        start();
        final List<int[]> heard = new ArrayList<>();
        activity.setButtonListener(new EmulatorHost.ButtonListener() {
            @Override
            public void onInputChanged(int newInput, int oldInput) {
                heard.add(new int[] { newInput, oldInput });
            }
        });
        // x 20 is 10 px inside the d-pad's left edge and y 398 is its vertical centre, so the
        // touch lands on the left part and sets the left bit, 0x20.
        touch(MotionEvent.ACTION_DOWN, 20, 398);
        assertEquals(0x20, activity.getConsole().getKeys());
        touch(MotionEvent.ACTION_UP, 20, 398);
        assertEquals(0, activity.getConsole().getKeys());
        // One callback comes for the press, with 0x20 as the new input, and one for the release,
        // with 0x20 as the old input.
        assertEquals(2, heard.size());
        assertEquals(0x20, heard.get(0)[0]);
        assertEquals(0x20, heard.get(1)[1]);
    }

    @Test
    public void aKeyOfTheActiveProfileReachesTheConsole() throws Exception {
        // A on Z; the other buttons keep no key
        preferences.edit().putString("keyProfile", KeyEvent.KEYCODE_Z + ",0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0").commit();
        start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
        frame();
        assertEquals(1, activity.getConsole().getKeys());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Z));
        frame();
        assertEquals(0, activity.getConsole().getKeys());
    }

    @Test
    public void thePeripheralsFollowTheirPreferences() throws Exception {
        preferences.edit().putString("solarEmulation", "sensor").putBoolean("gyroEmulation", true)
                .putBoolean("enableRumble", true).commit();
        start();
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(activity.getConsole().isRumbleEnabled());
        touch(MotionEvent.ACTION_DOWN, 20, 398); // gyro: left turns slowly
        assertEquals(-50, activity.getConsole().getGyroValue());
        // Pausing must unregister the light-sensor listener, and destroying must switch rumble off
        // again.
        controller.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.stop().destroy();
        assertFalse(activity.getConsole().isRumbleEnabled());
    }

    @Test
    public void theMenuButtonOpensSettings() throws Exception {
        start();
        // (29,19) is the centre of the menu rect (10,0)-(48,38).
        touch(MotionEvent.ACTION_DOWN, 29, 19);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    }
}

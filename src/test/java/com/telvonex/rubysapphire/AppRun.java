/*
 * Drives the app end to end under Robolectric with a ROM path from a system property. The ROM is
 * packed as an expansion file, the launcher is walked through the permission answer and a tap, and
 * the game screen it starts is fed touches on an offscreen bitmap. Progress is printed and
 * screenshots saved under target; the only assertions are that a ROM is given and that the
 * launcher starts an activity.
 */
package com.telvonex.rubysapphire;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalvevik.gba.BitmapHolder;
import com.zalvevik.gba.EmulatorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a user would, with Robolectric as its host:
 * mvn test -Dtest=AppRun -Drom=/path/to/game.gba
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        String romPath = System.getProperty("rom");
        assertNotNull("give the ROM file: -Drom=/path/to/game.gba", romPath);
        Application app = RuntimeEnvironment.getApplication();
        File obb = Expansion.pack(app, new File(romPath).getAbsoluteFile());
        System.out.println("expansion file: " + obb);

        // The launcher asks for the storage permission, and the user accepts
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built without the permission, the launcher is expected to ask; the request's code and
        // permissions are reused in the answer.
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        shadowOf(launcher).getNextStartedActivity(); // the system's permission dialog
        // The grant is recorded before the answer is delivered, so a check made after it finds the
        // permission held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        View screen = launcher.getWindow().getDecorView();
        System.out.println("launcher screen: " + save(draw(screen), "launcher.png"));

        // Tap, and wait for the unpacking while the progress dialog shows
        ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        System.out.println("progress dialog showing: " + (progress != null && progress.isShowing()));
        Intent intent = null;
        // Polls up to 3000 times at 10 ms, about 30 seconds, idling the main looper each pass so
        // work posted from another thread runs; it stops at the first started activity.
        for (int i = 0; i < 3000 && intent == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(launcher).getNextStartedActivity();
        }
        assertNotNull("the launcher opened nothing", intent);
        System.out.println("ROM unpacked: " + intent.getData().getPath());
        System.out.println("activity opened: " + intent.getComponent().getClassName());

        // The game screen on an 800x480 display
        EmulatorActivity game = Robolectric.buildActivity(EmulatorActivity.class, intent).setup().get();
        // BitmapHolder is passed as the surface holder, and its bitmap is what gets saved as
        // game.png.
        BitmapHolder display = new BitmapHolder(800, 480);
        // Calling surfaceChanged directly builds the renderer; until then runFrame returns at
        // once.
        game.surfaceChanged(display, PixelFormat.RGB_565, 800, 480);
        frames(3);
        View view = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        hold(game, view, 20, 398, "d-pad left"); // the default layout's d-pad at density 1
        hold(game, view, 760, 440, "A");
        System.out.println("keys after release: 0x" + Integer.toHexString(game.getConsole().getKeys()));
        System.out.println("game screen: " + save(display.bitmap, "game.png"));
    }

    private static void hold(EmulatorActivity game, View view, float x, float y, String name) {
        long now = SystemClock.uptimeMillis();
        // The up event is stamped 80 ms after the down, though only looper frames pass between the
        // two dispatches.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five frames run while the finger is down, so the held key reaches the console before it
        // is printed.
        frames(5);
        System.out.println("holding " + name + ": console keys 0x" + Integer.toHexString(game.getConsole().getKeys()));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        frames(1);
    }

    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Advances the main looper's clock by 16 ms, running the frame loop's delayed post
            // that falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static String save(Bitmap bitmap, String name) throws Exception {
        // Relative to the working directory, whose target folder must exist; the absolute path is
        // returned for printing.
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}

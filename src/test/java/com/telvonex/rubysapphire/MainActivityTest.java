/*
 * Tests the launcher's tap under five storage states: a ROM already in files/data, an expansion
 * file with a ROM, one without, a refused permission and no expansion file. The permission is
 * either granted in the shadow application before launch or answered through the launcher's own
 * request. A tap clicks the first content view and runs the looper's due tasks, and unpacking
 * tests poll until background work posts back. Success means a started EmulatorActivity with the
 * ROM's file URI and a finishing launcher.
 */
package com.telvonex.rubysapphire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.zalvevik.gba.EmulatorActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch(boolean permissionHeld) {
        // Granted before setup, the permission is held from the start; otherwise the launcher is
        // expected to request it, as answerPermissionRequest checks.
        if (permissionHeld) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity answerPermissionRequest(int result) {
        MainActivity activity = launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
        // The answer goes straight to the launcher; the shadow's grant is never set, even for
        // PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
        return activity;
    }

    private static void tap(MainActivity activity) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // idle runs only tasks already due; results from another thread need the polling loops
        // below.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File writeRom(File file) throws Exception {
        // Parent folders are made first so the write succeeds in a fresh files or cache directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 1, 2, 3, 4 });
        }
        return file;
    }

    private static void assertOpensGame(MainActivity activity, File rom) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmulatorActivity.class.getName(), intent.getComponent().getClassName());
        // Uri.fromFile gives the file URI of the path, so the expected ROM location must match
        // exactly.
        assertEquals(Uri.fromFile(rom), intent.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapPlaysTheRomAlreadyUnpacked() throws Exception {
        File rom = writeRom(new File(app.getFilesDir(), "data/game.gba"));
        MainActivity activity = launch(true);
        tap(activity);
        assertOpensGame(activity, rom);
    }

    @Test
    public void tapUnpacksTheExpansionFileWithProgressThenPlays() throws Exception {
        // Packed from the cache folder, the ROM is expected in files/data under the same name
        // after unpacking.
        Expansion.pack(app, writeRom(new File(app.getCacheDir(), "game.gba")));
        MainActivity activity = launch(true);
        tap(activity);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ShadowActivity shadow = shadowOf(activity);
        Intent intent = null;
        // Polls up to 500 times at 10 ms, peeking so the intent is left for assertOpensGame to
        // take.
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadow.peekNextStartedActivity();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertOpensGame(activity, new File(app.getFilesDir(), "data/game.gba"));
    }

    @Test
    public void anExpansionFileWithNoRomIsUnpackedOnce() throws Exception {
        // The only entry is readme.txt, and the test expects no game to open from it.
        Expansion.pack(app, writeRom(new File(app.getCacheDir(), "readme.txt")));
        MainActivity activity = launch(true);
        tap(activity);
        // One task at a time: a second unpacking would start within the task that ends the first.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 5000;
        while (ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end) {
            // Sleeps 1 ms whenever nothing is due, giving the background unpack time to post; the
            // loop gives up after 5 seconds even if the dialog still shows.
            if (looper.isIdle()) {
                Thread.sleep(1);
            } else {
                looper.runOneTask();
            }
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tapDoesNothingOnceThePermissionIsDenied() {
        MainActivity activity = answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        tap(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tapWithNoExpansionFileOpensNothing() {
        MainActivity activity = answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        tap(activity);
        // With the permission granted but no expansion file, no progress dialog appears and the
        // launcher stays open.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}

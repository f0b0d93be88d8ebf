/*
 * Checks that the settings screen built from SettingsActivity holds the preferences the emulator
 * reads, with the expected stored values for tilt and solar input. It also checks that the shader
 * list, with no shader pack present, offers only "None" and a neutral button that opens the pack's
 * market page.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own fully set-up
     * activity.
     */
    private final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    @Test
    @SuppressWarnings("deprecation")
    public void theSettingsHoldEveryPreferenceTheEmulatorReads() {
        for (String key : new String[] { "enableGL", "shader", "useSensor", "solarEmulation", "gyroEmulation",
                "enableRumble", "enableVibrator", "dpad4Way", "abButtonPress", "hideControls",
                "hideControlsWithKeyboard", "fullScreenImmersive" }) {
            // The key is the failure message, so a missing preference is named in the report.
            assertNotNull(key, settings.findPreference(key));
        }
        ListPreference tilt = (ListPreference) settings.findPreference("useSensor");
        // The order matters as well as the values, because assertArrayEquals compares element by
        // element.
        assertArrayEquals(new CharSequence[] { "none", "dpad", "left_right", "tl_tr" }, tilt.getEntryValues());
        ListPreference solar = (ListPreference) settings.findPreference("solarEmulation");
        assertArrayEquals(new CharSequence[] { "none", "sensor", "keys" }, solar.getEntryValues());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void withoutTheShaderPackTheShaderListOffersToInstallIt() {
        ShaderListPreference shader = (ShaderListPreference) settings.findPreference("shader");
        AlertDialog.Builder builder = new AlertDialog.Builder(settings);
        // The entries are read only after onPrepareDialogBuilder, so the test checks the list as
        // prepared for the dialog.
        shader.onPrepareDialogBuilder(builder);
        assertArrayEquals(new CharSequence[] { "none" }, shader.getEntryValues());
        assertEquals("None", shader.getEntries()[0].toString());
        // show() creates the dialog, which must happen before getButton can return its buttons.
        AlertDialog dialog = builder.show();
        assertEquals("Install shaders", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the work queued on the main looper by the click before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=com.zalvevik.shaderpack"),
                shadowOf(settings).getNextStartedActivity().getData());
    }
}

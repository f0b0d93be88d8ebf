/*
 * Checks how overlay layouts are computed and loaded. DefaultOverlayLayout places the video and
 * the named controls from the screen size, the density and the keyboard state. OverlayLayoutCache
 * reads a per-game XML file for that size and falls back to the default layout when the file is
 * missing or unusable. The hide-with-keyboard setting is read through EmulatorSettings, so it is
 * loaded before use and cleared after each test.
 */
package com.zalvevik.gba.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.zalvevik.gba.StoragePaths;
import com.zalvevik.gba.settings.EmulatorSettings;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayLayoutTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Writes a layout file into the layout directory, wrapping the given control elements in a
     * layout root. The file name carries the game name and the size.
     */
    private static void save(String fileName, String controls) throws Exception {
        File dir = StoragePaths.getLayoutDirectory();
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, fileName))) {
            out.write("<layout>" + controls + "</layout>");
        }
    }

    @Test
    public void defaultLayoutFitsTheVideoAndAnchorsTheControls() {
        // The video keeps 3:2, so a height of 480 needs a width of 720, which leaves (800 - 720) /
        // 2 = 40 on each side.
        Map<String, Rect> layout = new DefaultOverlayLayout(app).getLayout(800, 480, false);
        assertEquals(new Rect(40, 0, 760, 480), layout.get("video")); // 3:2, centred
        assertEquals(new Rect(10, 326, 154, 470), layout.get("dpad")); // left, bottom, 1.2 x 120
        assertEquals(new Rect(656, 413, 790, 470), layout.get("ab"));
        assertEquals(new Rect(10, 230, 86, 278), layout.get("tl")); // top of the lowered controls area
        assertEquals(new Rect(714, 230, 790, 278), layout.get("tr"));
        assertEquals(new Rect(470, 432, 578, 470), layout.get("start")); // shifted right
        assertEquals(new Rect(10, 0, 48, 38), layout.get("menu")); // above the video's bottom: top left
        // On a tall 300x400 screen the width is the limit: 300 / 1.5 = 200 high, placed at the
        // top.
        assertEquals(new Rect(0, 0, 300, 200), new DefaultOverlayLayout(app).getLayout(300, 400, false).get("video"));
    }

    @Test
    public void atDoubleDensityStartMovesOffTheDpadAndMenuStaysCentred() {
        // xhdpi means density 2, which doubles the sizes: the d-pad becomes 288 wide, and the
        // 76-wide menu sits at (800 - 76) / 2 = 362.
        RuntimeEnvironment.setQualifiers("xhdpi");
        Map<String, Rect> layout = new DefaultOverlayLayout(app).getLayout(800, 480, false);
        assertEquals(new Rect(20, 172, 308, 460), layout.get("dpad"));
        assertEquals(new Rect(564, 192, 780, 268), layout.get("start"));
        assertEquals(new Rect(362, 0, 438, 76), layout.get("menu"));
    }

    @Test
    public void withTheKeyboardOpenTheSettingHidesTheControls() {
        assertEquals(7, new DefaultOverlayLayout(app).getLayout(800, 480, true).size());
        preferences.edit().putBoolean("hideControlsWithKeyboard", true).commit();
        // The setting takes effect only once EmulatorSettings has loaded it from the preferences.
        EmulatorSettings.loadSettings(preferences);
        assertEquals(1, new DefaultOverlayLayout(app).getLayout(800, 480, true).size());
        assertEquals(7, new DefaultOverlayLayout(app).getLayout(800, 480, false).size());
    }

    /**
     * Clears the preferences and reloads EmulatorSettings, so the hide setting cannot carry over
     * into later tests.
     */
    @After
    public void resetSettings() {
        preferences.edit().clear().commit();
        EmulatorSettings.loadSettings(preferences);
    }

    @Test
    public void aSavedLayoutFileIsReadAndTheKeyboardLayoutFallsBackToIt() throws Exception {
        // The %20 in the file name stands for the space in the game name. The control without a
        // type is left out, so two entries remain.
        save("my%20game-800x480.xml", "<control type=\"video\" bounds=\"0,0,240,160\"/>"
                + "<control bounds=\"1,1,2,2\"/><control type=\"dpad\" bounds=\"5,300,125,420\"/>");
        OverlayLayoutCache cache = new OverlayLayoutCache("my game", app);
        // No kbopen file exists, so the keyboard-open request falls back to the plain file for
        // this size.
        Map<String, Rect> layout = cache.getLayout(800, 480, true);
        assertEquals(2, layout.size());
        assertEquals(new Rect(0, 0, 240, 160), layout.get("video"));
        assertEquals(new Rect(5, 300, 125, 420), layout.get("dpad"));
        assertEquals("my%20game-800x480-kbopen.xml", cache.getCacheFile(800, 480, true).getName());
    }

    @Test
    public void aFileWithoutVideoOrWithBadBoundsGivesTheDefault() throws Exception {
        save("novideo-800x480.xml", "<control type=\"dpad\" bounds=\"5,300,125,420\"/>");
        // Bounds with three numbers instead of four make the file unusable.
        save("bad-800x480.xml", "<control type=\"video\" bounds=\"0,0,240\"/>");
        Map<String, Rect> defaults = new DefaultOverlayLayout(app).getLayout(800, 480, false);
        assertEquals(defaults, new OverlayLayoutCache("novideo", app).getLayout(800, 480, false));
        assertEquals(defaults, new OverlayLayoutCache("bad", app).getLayout(800, 480, false));
        assertEquals(defaults, new OverlayLayoutCache("missing", app).getLayout(800, 480, false));
        // Asking for the file name does not create the file.
        assertFalse(new OverlayLayoutCache("missing", app).getCacheFile(800, 480, false).exists());
    }
}

/*
 * Drives a TouchController through synthetic touch events and checks the key bitmask that getValue
 * reports. layOut writes settings to the default shared preferences, builds a fresh controller
 * that loads them and lays out the zones. send dispatches each event through the view the
 * controller is built on. Settings written by one layOut stay in the preferences for later layOut
 * calls in the same test.
 */
package com.zalvevik.gba.touch;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.zalvevik.gba.BitmapHolder;
import com.zalvevik.gba.input.InputSource;
import com.zalvevik.gba.render.SurfaceRenderer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchControllerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    /**
     * The 400x200 bitmap the renderer draws into; theOverlayIsDrawnUnlessHidden reads its pixels.
     */
    private final BitmapHolder display = new BitmapHolder(400, 200);
    private final SurfaceRenderer renderer = new SurfaceRenderer(display);
    private int haptics;
    /**
     * The view counts haptic calls in haptics instead of giving feedback, so tests can count how
     * many buttons were newly pressed.
     */
    private final View view = new View(activity) {
        @Override
        public boolean performHapticFeedback(int feedbackConstant, int flags) {
            haptics++;
            return true;
        }
    };
    private TouchController touch;

    // The d-pad on (0,0)-(100,100), A/B on (200,0)-(300,50)
    private void layOut(SharedPreferences.Editor settings) {
        // commit writes synchronously, so loadSettings on the new controller sees the edit.
        settings.commit();
        touch = new TouchController(view);
        // A listener that does nothing; the tests read getValue after each event instead.
        touch.setListener(new InputSource.ChangeListener() {
            @Override
            public void onChanged() {
            }
        });
        touch.loadSettings(preferences);
        Map<String, Rect> layout = new LinkedHashMap<>();
        layout.put("dpad", new Rect(0, 0, 100, 100));
        layout.put("ab", new Rect(200, 0, 300, 50));
        layout.put("unknown", new Rect(0, 150, 10, 160));
        touch.layoutControls(renderer, layout);
    }

    /**
     * Takes x,y pairs, one per pointer, gives pointer i the id i, and returns the controller's
     * value once the view has handled the event.
     */
    private int send(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The fixed arguments are zero times, meta and button state, x and y precision 1, and zero
        // device, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        return touch.getValue();
    }

    @Test
    public void aTouchPressesTheNearestZoneWithinTheSensitivity() {
        layOut(preferences.edit());
        // The point is 20 px outside the d-pad, so the default sensitivity still binds it to the
        // d-pad's nearest side.
        assertEquals(0x10, send(MotionEvent.ACTION_DOWN, 120, 50)); // 20 px right of the d-pad
        assertEquals(0, send(MotionEvent.ACTION_UP, 120, 50));
        // The nearest zone, the d-pad, is 90 px away, beyond the default reach.
        assertEquals(0, send(MotionEvent.ACTION_DOWN, 100, 190)); // too far from every zone
        send(MotionEvent.ACTION_UP, 100, 190);
        layOut(preferences.edit().putInt("controlsSensitivity", 0));
        assertEquals(0, send(MotionEvent.ACTION_DOWN, 120, 50));
        // A pointer that went down outside every zone keeps no zone even when it moves into the
        // d-pad.
        assertEquals(0, send(MotionEvent.ACTION_MOVE, 10, 50)); // the pointer stays unbound
    }

    @Test
    public void theDpadPressesDiagonalsUnlessFourWay() {
        layOut(preferences.edit());
        // The top-left corner presses left (0x20) and up (0x40) together.
        assertEquals(0x20 | 0x40, send(MotionEvent.ACTION_DOWN, 5, 5));
        assertEquals(0x10 | 0x80, send(MotionEvent.ACTION_MOVE, 95, 95)); // the finger keeps its zone
        // The d-pad's centre presses no direction.
        assertEquals(0, send(MotionEvent.ACTION_MOVE, 50, 50));
        send(MotionEvent.ACTION_UP, 50, 50);
        layOut(preferences.edit().putBoolean("dpad4Way", true));
        // In four-way mode the same corner gives a single direction, left.
        assertEquals(0x20, send(MotionEvent.ACTION_DOWN, 5, 5));
        assertEquals(0x40, send(MotionEvent.ACTION_MOVE, 40, 2));
        assertEquals(0x80, send(MotionEvent.ACTION_MOVE, 50, 90));
    }

    @Test
    public void theABZoneSplitsUnlessPressOnly() {
        layOut(preferences.edit());
        // x 210 lies near the A/B zone's left edge and gives 2; x 250, the exact middle, gives 1.
        assertEquals(2, send(MotionEvent.ACTION_DOWN, 210, 25));
        assertEquals(1, send(MotionEvent.ACTION_MOVE, 250, 25));
        send(MotionEvent.ACTION_UP, 250, 25);
        layOut(preferences.edit().putBoolean("abButtonPress", true));
        // In press-only mode the middle presses both buttons, 3.
        assertEquals(3, send(MotionEvent.ACTION_DOWN, 250, 25));
        assertEquals(1, send(MotionEvent.ACTION_MOVE, 295, 25));
    }

    @Test
    public void twoPointersPressTogetherAndLiftingClears() {
        layOut(preferences.edit());
        send(MotionEvent.ACTION_DOWN, 5, 50);
        // The pointer index sits in the action's upper bits; pointer 1 adds A (1) while pointer 0
        // keeps left.
        assertEquals(0x20 | 1, send(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5, 50, 290, 25));
        // The lifting pointer is still in the event; only its button is released.
        assertEquals(0x20, send(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 5, 50, 290, 25));
        assertEquals(0, send(MotionEvent.ACTION_UP, 5, 50));
    }

    @Test
    public void hapticFeedbackPlaysOnlyForNewlyPressedButtons() {
        layOut(preferences.edit());
        send(MotionEvent.ACTION_DOWN, 5, 50);
        assertEquals(0, haptics);
        send(MotionEvent.ACTION_UP, 5, 50);
        layOut(preferences.edit().putBoolean("enableVibrator", true));
        send(MotionEvent.ACTION_DOWN, 5, 50);
        send(MotionEvent.ACTION_MOVE, 6, 50);
        // Moving within the left side presses nothing new, so only the first press plays feedback.
        assertEquals(1, haptics);
        send(MotionEvent.ACTION_MOVE, 5, 5); // up joins left
        send(MotionEvent.ACTION_MOVE, 5, 50); // up lifts
        send(MotionEvent.ACTION_UP, 5, 50);
        // Only the newly pressed up played feedback; the releases played none.
        assertEquals(2, haptics);
    }

    @Test
    public void theOverlayIsDrawnUnlessHidden() {
        layOut(preferences.edit());
        renderer.clear(true);
        touch.draw(renderer);
        renderer.swapBuffers();
        // (50,50) lies inside the d-pad's rect, so the overlay colour shows there once the buffers
        // are swapped.
        assertEquals(0xFF4A6FA5, display.bitmap.getPixel(50, 50)); // the d-pad's colour
        layOut(preferences.edit().putBoolean("hideControls", true));
        renderer.clear(true);
        touch.draw(renderer);
        renderer.swapBuffers();
        assertEquals(Color.BLACK, display.bitmap.getPixel(50, 50));
    }
}

/*
 * Handles touches on a view as emulator input. At touch-down each pointer is bound to the nearest
 * zone, and every event ORs the key bits of all bound pointers into one bitmask passed to
 * setValue. layoutControls builds the zones from named screen rects and attaches them to a shared
 * overlay texture, which draw then renders. loadSettings sets the snap distance, which is 0 until
 * it runs, so touches must land inside a zone. Zones and overlay live until onDetach.
 */
package com.zalvevik.gba.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.zalvevik.gba.input.InputSource;
import com.zalvevik.gba.overlay.OverlayLayout;
import com.zalvevik.gba.platform.DeviceCompat;
import com.zalvevik.gba.platform.Haptics;
import com.zalvevik.gba.render.Renderer;
import com.zalvevik.gbafree.R;
import com.telvonex.rubysapphire.util.UnityAdHelper;

import java.util.ArrayList;
import java.util.Map;

public class TouchController extends InputSource implements View.OnTouchListener {
    /**
     * Zones keep the order in which layoutControls added them, and zoneAt breaks ties by this
     * order.
     */
    private final ArrayList<TouchZone> zones = new ArrayList<>(10);
    /**
     * Maps a pointer id to the zone it touched down on. The pointer stays bound to that zone until
     * it lifts, even if it moves over another zone.
     */
    private final SparseArray<TouchZone> activeZones = new SparseArray<>(4);
    private View view;
    private Context context;
    /**
     * The largest distance at which a touch outside every zone still snaps to one. It is compared
     * against TouchZone.distanceTo, which already includes each zone's scale.
     */
    private int maxDistance;
    private boolean hasMenuZone;
    private Renderer.TextureHandle overlay;
    private Haptics haptics;
    /**
     * Read once in the constructor for layout and overlay options; loadSettings uses its own
     * parameter instead.
     */
    private final SharedPreferences preferences;

    public TouchController(final View view) {
        this.view = view;
        this.view.setOnTouchListener(this);
        context = view.getContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        initAds();
    }

    @Override
    public void detach() {
        super.detach();
        // Unregisters so the view stops delivering touches to this controller.
        view.setOnTouchListener(null);
    }

    @Override
    public void loadSettings(final SharedPreferences preferences) {
        // The haptics object is created only once and kept across reloads while vibration stays
        // enabled.
        if (!preferences.getBoolean("enableVibrator", false)) {
            haptics = null;
        } else if (haptics == null) {
            haptics = DeviceCompat.createHaptics(view);
        }

        final int sensitivity = preferences.getInt("controlsSensitivity", 7);
        // Sensitivity 0 or less allows no snapping, and 10 or more snaps from any distance. In
        // between, the distance grows with sensitivity: densityDpi 320 and the default 7 give 10 *
        // 320 / 3 = 1066 by integer division.
        if (sensitivity <= 0) {
            maxDistance = 0;
        } else if (sensitivity >= 10) {
            maxDistance = Integer.MAX_VALUE;
        } else {
            maxDistance = 10 * context.getResources().getDisplayMetrics().densityDpi / (10 - sensitivity);
        }
    }

    public boolean hasMenuZone() {
        return hasMenuZone;
    }

    public void onAttach(final Renderer renderer) {
        // NOP
    }

    public void onDetach(final Renderer renderer) {
        // Delete all zones
        zones.clear();
        // Clearing the handle makes the next layoutControls create a fresh texture.
        overlay = null;
    }

    public void layoutControls(final Renderer renderer, final Map<String, Rect> touchZones) {
        // Delete existing zones
        for (final TouchZone zone : zones) {
            zone.detachFrom(renderer);
        }
        zones.clear();

        // Create zones
        for (final String name : touchZones.keySet()) {
            // createZone returns null for unknown names, and those are skipped.
            final TouchZone zone = createZone(name, touchZones.get(name), preferences);
            if (zone != null) {
                zones.add(zone);
            }
        }

        // True whenever the map has a non-null rect under "menu", the name createZone turns into
        // the menu zone.
        hasMenuZone = null != touchZones.get("menu");

        // Set them up on the renderer
        if (!zones.isEmpty() && !preferences.getBoolean("hideControls", false)) {
            if (overlay == null) {
                overlay = createOverlay(renderer);
            }
            for (final TouchZone zone : zones) {
                zone.attachTo(renderer, overlay);
            }
        }
    }

    public void draw(final Renderer renderer) {
        // Nothing is drawn until layoutControls has created the overlay. It is bound first so each
        // zone's sprite draws from the shared texture.
        if (overlay != null) {
            renderer.bindTexture(overlay);
            for (final TouchZone zone : zones) {
                zone.draw(renderer);
            }
        }
    }

    private Renderer.TextureHandle createOverlay(final Renderer renderer) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Density scaling is off so the bitmap keeps its pixel size and the image rects given to
        // setBounds match its coordinates.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.vkeypad, options);

        // Use alpha to make the thing more see-through
        final int transparency = preferences.getInt("controlsTransparency", 0);
        // Transparency t from 1 to 10 sets alpha 55 + 20 * (10 - t), from 235 at 1 down to 55 at
        // 10. 0 or any value outside the range leaves the decoded bitmap unchanged.
        if (transparency > 0 && transparency <= 10) {
            final Bitmap original = bitmap;
            bitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(),
                    Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(bitmap);
            final Paint paint = new Paint();
            paint.setAlpha(55 + 20 * (10 - transparency));
            canvas.drawBitmap(original, 0f, 0f, paint);
        }
        return renderer.createTextureFromBitmap(bitmap, true);
    }

    private static boolean hasNewBits(final int oldValue, final int newValue) {
        // XOR keeps the changed bits and AND keeps those now set, so only presses count. Old
        // 0b0011 and new 0b0110 give 0b0100, which is true; a pure release gives 0.
        return 0 != ((oldValue ^ newValue) & newValue);
    }

    @Override
    protected void setValue(int value) {
        // Checked before super.setValue, while this.value still holds the previous state, so
        // vibration follows new presses but not releases or unchanged holds.
        if (haptics != null && hasNewBits(this.value, value)) {
            // Check if new bits are set => signal the user about this if so
            haptics.performFeedback();
        }
        super.setValue(value);
    }

    private static TouchZone createZone(final String name, Rect rect, SharedPreferences preferences) {
        TouchZone zone = null;
        if ("dpad".equals(name)) {
            zone = new DpadZone(32, 16, 64, 128);
            ((DpadZone) zone).setFourWay(preferences.getBoolean("dpad4Way", false));
            // The last setBounds argument scales the zone's distance. Small buttons use 100 or
            // 1000 so touches outside every zone rarely snap to them, while the dpad and button
            // pairs use 10.
            zone.setBounds(rect, OverlayLayout.dpadRect, 10);
        } else if ("ab".equals(name)) {
            zone = new ButtonPairZone(2, 1);
            ((ButtonPairZone) zone).setPressOnly(preferences.getBoolean("abButtonPress", false));
            zone.setBounds(rect, OverlayLayout.abRect, 10);
        } else if ("a".equals(name)) {
            zone = new ConstantZone(1);
            zone.setBounds(rect, OverlayLayout.selectRect, 10);
        } else if ("b".equals(name)) {
            zone = new ConstantZone(2);
            zone.setBounds(rect, OverlayLayout.leftShoulderRect, 10);
        } else if ("turbo_ab".equals(name)) {
            zone = new ButtonPairZone(8192, 4096);
            ((ButtonPairZone) zone).setPressOnly(preferences.getBoolean("abButtonPress", false));
            zone.setBounds(rect, OverlayLayout.rightShoulderRect, 10);
        } else if ("a+b".equals(name)) {
            // Combined zones use unions of single-bit values, e.g. 3 = 1 | 2, 768 = 512 | 256 and
            // 513 = 512 | 1.
            zone = new ConstantZone(3);
            zone.setBounds(rect, OverlayLayout.lowerLeftRect, 10);
        } else if ("tl".equals(name)) {
            zone = new ConstantZone(512);
            zone.setBounds(rect, OverlayLayout.leftTriggerRect, 15);
        } else if ("tr".equals(name)) {
            zone = new ConstantZone(256);
            zone.setBounds(rect, OverlayLayout.rightTriggerRect, 15);
        } else if ("tl+tr".equals(name)) {
            zone = new ConstantZone(768);
            zone.setBounds(rect, OverlayLayout.lowerMidLeftRect, 15);
        } else if ("tl+a".equals(name)) {
            zone = new ConstantZone(513);
            zone.setBounds(rect, OverlayLayout.lowerMidRightRect, 15);
        } else if ("tl+b".equals(name)) {
            zone = new ConstantZone(514);
            zone.setBounds(rect, OverlayLayout.lowerRightRect, 15);
        } else if ("tr+a".equals(name)) {
            zone = new ConstantZone(257);
            zone.setBounds(rect, OverlayLayout.farRightRect, 15);
        } else if ("tr+b".equals(name)) {
            zone = new ConstantZone(258);
            zone.setBounds(rect, OverlayLayout.rightRect, 15);
        } else if ("start".equals(name)) {
            // pressOnly stays off here, so the left half gives 4 and the right half gives 8, with
            // no overlap.
            zone = new ButtonPairZone(4, 8);
            zone.setBounds(rect, OverlayLayout.startRect, 100);
        } else if ("load".equals(name)) {
            zone = new ConstantZone(65536);
            zone.setBounds(rect, OverlayLayout.tinyMidLeftRect, 1000);
        } else if ("save".equals(name)) {
            zone = new ConstantZone(131072);
            zone.setBounds(rect, OverlayLayout.tinyMidRightRect, 1000);
        } else if ("ff".equals(name)) {
            zone = new ConstantZone(262144);
            zone.setBounds(rect, OverlayLayout.tinyLeftRect, 1000);
        } else if ("ss".equals(name)) {
            zone = new ConstantZone(524288);
            zone.setBounds(rect, OverlayLayout.tinyRightRect, 1000);
        } else if ("menu".equals(name)) {
            zone = new ConstantZone(1048576);
            zone.setBounds(rect, OverlayLayout.menuRect, 1000);
        }
        return zone;
    }

    private TouchZone zoneAt(final float x, final float y) {
        // Find the nearest zone
        TouchZone zone = null;
        int distance = Integer.MAX_VALUE;
        for (final TouchZone zoneIt : zones) {
            final int newDistance = zoneIt.distanceTo(x, y);
            // A point inside or on the edge of a zone wins at once, so where zones overlap the
            // earliest one in the list takes it.
            if (newDistance <= 0) {
                return zoneIt;
            }
            // The strict comparison keeps the earlier zone when distances are equal.
            if (distance > newDistance) {
                distance = newDistance;
                zone = zoneIt;
            }
        }
        // With no zones, distance stays Integer.MAX_VALUE and zone stays null. With maxDistance 0,
        // only the inside case above can return a zone.
        if (distance > maxDistance) {
            zone = null;
        }
        return zone;
    }

    @Override
    @SuppressLint("InlinedApi")
    public boolean onTouch(final View view, final MotionEvent event) {
        // The second 8 bits of "action" parameter contain index of the pointer changing its
        // state, but only for MotionEvent.ACTION_POINTER_DOWN (5) and
        // MotionEvent.ACTION_POINTER_UP (6). For any other value of event.getAction() these
        // bits will be zero.
        int action = event.getAction();
        // The mask drops the pointer index bits so that pointer-down and pointer-up events match
        // their cases for any pointer.
        int actionCode = action & MotionEvent.ACTION_MASK;
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // For ACTION_DOWN the index bits are zero, so the first pointer uses index 0.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                // The lifted pointer still counts in getPointerCount during this event, so its
                // binding is removed here and the recompute below skips it.
                if (actionCode == MotionEvent.ACTION_POINTER_UP) {
                    // Release the zone
                    final TouchZone zone = activeZones.get(pointerId);
                    if (null != zone) {
                        zone.release();
                        activeZones.delete(pointerId);
                    }
                } else {
                    // Assign this pointer id to some new touch zone. Not
                    // connecting them may lead to too jerky selection between
                    // the zones.
                    final float x = MotionEventCompat.getX(event, pointerIndex);
                    final float y = MotionEventCompat.getY(event, pointerIndex);
                    // A pointer that lands beyond maxDistance from every zone stays unbound and
                    // adds no keys for its whole gesture.
                    final TouchZone zone = zoneAt(x, y);
                    if (null != zone) {
                        activeZones.put(pointerId, zone);
                    }
                }
                // Fall through
            }
            // Falling through from the down and pointer-up cases recomputes the bitmask at once,
            // so a press or release takes effect without waiting for a move event.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                // Compute the aggregate state for all pressed buttons
                int newValue = 0;
                for (int pointerIndex = 0, count = event.getPointerCount();
                     pointerIndex < count;
                     ++pointerIndex) {
                    final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                    final TouchZone zone = activeZones.get(pointerId);
                    if (null != zone) {
                        final float x = MotionEventCompat.getX(event, pointerIndex);
                        final float y = MotionEventCompat.getY(event, pointerIndex);
                        // keyAt uses the bound zone's own bounds, so a pointer dragged outside
                        // them still reports that zone's keys, with normalized values beyond
                        // -1..1.
                        newValue |= zone.keyAt(x, y);
                        showAds();
                    }
                }
                setValue(newValue);
                return true;

            case MotionEvent.ACTION_CANCEL:
            // Ending or cancelling the gesture releases and clears every binding and sets all keys
            // to 0, so no key stays held.
            case MotionEvent.ACTION_UP:
                int size = activeZones.size();
                for (int counter = 0; counter < size; ++counter) {
                    activeZones.valueAt(counter).release();
                }
                activeZones.clear();
                setValue(0);
                return true;

            default:
                break;
        }
        // Other actions are not consumed.
        return false;
    }

    private void initAds() {
        UnityAdHelper.initAds(this.context);
    }
    private void showAds() {
        UnityAdHelper.showAdIfReady(this.context);
    }

}

/*
 * Holds a zone's screen bounds, its image rect in the overlay texture and a distance scale. It
 * converts raw view coordinates into the normalized values that subclasses read in computeKey.
 * setBounds must run before keyAt or distanceTo, because bounds is null until then.
 */
package com.zalvevik.gba.touch;

import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvevik.gba.render.Renderer;

abstract class TouchZone {
    private RectF bounds;
    private Rect imageRect;
    private int scale;
    private Renderer.VertexHandle sprite;

    /**
     * Example: min 100, max 300 and value 150 give 2 * 50 / 200 - 1 = -0.5. A zero-width range
     * divides by zero and yields an infinite or NaN float.
     */
    private static float normalize(float value, float min, float max) {
        // This transforms position of a point into "mathematical" coordinate system,
        // where origin is at center of bounds, axis starts from -1 and stops at 1.0.
        return 2f * (value - min) / (max - min) - 1f;
    }

    public final void setBounds(Rect rect, final Rect imageRect, final int scale) {
        bounds = new RectF(rect);
        this.imageRect = imageRect;
        this.scale = scale;
    }

    public final int keyAt(float x, float y) {
        // Y is negated so it grows toward the top edge: top maps to +1 and bottom to -1.
        return computeKey(
                normalize(x, bounds.left, bounds.right),
                -normalize(y, bounds.top, bounds.bottom));
    }

    public void release() {
        // Override if zone requires to be released
    }

    public final int distanceTo(float x, float y) {
        float dx = 0, dy = 0;
        if (x < bounds.left) {
            dx = bounds.left - x;
        }
        else if (x > bounds.right) {
            dx = x - bounds.right;
        }
        if (y < bounds.top) {
            dy = bounds.top - y;
        }
        else if (y > bounds.bottom) {
            dy = y - bounds.bottom;
        }
        // This is the Manhattan distance outside the bounds, 0 inside or on the edge, truncated
        // before scaling. A point 3.5 px left and 2 px above with scale 10 gives (int) 5.5 * 10 =
        // 50.
        return ((int) (dx + dy)) * scale;
    }

    public final void attachTo(Renderer renderer, Renderer.TextureHandle overlay) {
        sprite = renderer.prepare(sprite, bounds, imageRect, overlay);
    }

    public final void detachFrom(Renderer renderer) {
        if (sprite != null) {
            renderer.releaseVertexBuffer(sprite);
            sprite = null;
        }
    }

    public final void draw(Renderer renderer) {
        renderer.draw(sprite);
    }

    protected abstract int computeKey(float normalizedX, float normalizedY);
}

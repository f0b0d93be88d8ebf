package com.zalvevik.gba.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.zalvevik.gba.settings.EmulatorSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the default locations of the overlay bitmaps. The video is centered at the top and
 * the controls are anchored inside an area along the bottom, scaled by the screen density.
 * Only Start and Menu move when they would collide with other controls.
 */
public class DefaultOverlayLayout implements OverlayLayout {
	/**
	 * Both values are public and static, so a change affects every layout built afterwards.
	 */
	public static int marginDp = 10;
	public static float scaleFactor = 1.2f;

	private final DisplayMetrics displayMetrics;

	public DefaultOverlayLayout(Context context) {
		displayMetrics = context.getResources().getDisplayMetrics();
	}

	@Override
	public Map<String, Rect> getDefaultLayout(int maxWidth, int maxHeight, boolean kbOpen) {
		return getLayout(maxWidth, maxHeight, kbOpen);
	}

	@Override
	public Map<String, Rect> getLayout(int maxWidth, int maxHeight, boolean kbOpen) {
		Map<String, Rect> layout = new HashMap<String, Rect>();
		// get video layout
		Rect videoRect = fitVideoRect(maxWidth, maxHeight);
		// Example: a 240x160 rect in an 800 wide screen starts at x = 280.
		videoRect.offsetTo((maxWidth - videoRect.width()) / 2, 0); // centered
		layout.put("video", videoRect);
		// with the keyboard open, the setting may ask for the video only
		if (!kbOpen || !EmulatorSettings.hideControlsWithKeyboard()) {
			// Sprite sizes are scaled by both scaleFactor and density; at density 2 that is 2.4,
			// so the 120x120 dpad is 288x288 px.
			float totalScale = scaleFactor * displayMetrics.density;
			Rect area = getControlsArea(maxWidth, maxHeight);
			Rect dpad = anchorRect(area, dpadRect, totalScale, 1 | 0x10); // left, bottom
			Rect ab = anchorRect(area, abRect, totalScale, 2 | 0x10); // right, bottom
			Rect tl = anchorRect(area, leftTriggerRect, totalScale, 1 | 8); // left, top
			Rect tr = anchorRect(area, rightTriggerRect, totalScale, 2 | 8); // right, top
			Rect start = anchorRect(area, startRect, totalScale, 4 | 0x10); // horizontally centered, bottom
			// Start is only moved; nothing else is shifted to make room.
			if (dpad.right > start.left) { // overlaps the dpad: move to the right edge, vertically centered
				start.offsetTo(area.right - start.width(), area.centerY() - start.height() / 2);
			} else {
				// otherwise shift it right, keeping a fixed distance from the right edge
				int slightlyMoreThanMargin = (int) (marginDp * 32 * displayMetrics.density);
				int xOffset = area.right - start.left - slightlyMoreThanMargin;
				if (xOffset > 0) {
					start.offset(xOffset, 0);
				}
			}
			layout.put("dpad", dpad);
			layout.put("ab", ab);
			layout.put("tl", tl);
			layout.put("tr", tr);
			layout.put("start", start);
			Rect menu = anchorRect(area, menuRect, totalScale, 4 | 8); // horizontally centered, top
			// Menu is anchored to the top of the controls area; if that is above the video bottom
			// it overlaps the video, so it goes to the screen top.
			if (menu.bottom < videoRect.bottom) { // menu ends above the video bottom: move it to the top
				menu.bottom = menu.height();
				menu.top = 0;
				// If the left trigger starts below the menu, the menu can also take the left edge
				// of the area without touching it.
				if (tl.top > menu.bottom) {
					menu.right = area.left + menu.width();
					menu.left = area.left;
				}
			}
			layout.put("menu", menu);
		}
		return layout;
	}

	/**
	 * Keeps the 3:2 ratio: an 800x480 screen gives 720x480; a 640x480 screen gives 640x426.
	 */
	private static Rect fitVideoRect(int maxWidth, int maxHeight) {
		// gba is 240x160 (15x10)
		int surfaceWidth = 240 * maxHeight / 160;
		if (surfaceWidth > maxWidth) { // won't work at this width, reduce size (by width)
			surfaceWidth = maxWidth;
			maxHeight = 160 * maxWidth / 240;
		} // else do at full height
		return new Rect(0, 0, surfaceWidth, maxHeight);
	}

	private Rect getControlsArea(int maxWidth, int maxHeight) {
		Rect controlsArea = new Rect(0, 0, maxWidth, maxHeight);
		// reduce by margin size
		int marginInPx = (int) (marginDp * displayMetrics.density);
		controlsArea.left += marginInPx;
		controlsArea.right -= marginInPx;
		controlsArea.bottom -= marginInPx;
		// reduce again if very tall
		if (controlsArea.height() > marginDp * 40 * displayMetrics.density) {
			int controlsHeight = (int) (marginDp * 24 * displayMetrics.density);
			if (controlsArea.height() > controlsHeight) { // if still tall enough to move the top, move it down
				controlsArea.top = controlsArea.bottom - controlsHeight;
			}
		}
		return controlsArea;
	}

	/**
	 * Gravity bits: 1 left, 2 right, 8 top, 0x10 bottom; without a bit for an axis the rect is centered on it.
	 */
	private Rect anchorRect(Rect area, Rect anchor, float scale, int gravity) {
		// Sizes are truncated, so a scaled rect can be up to one pixel smaller than the exact
		// product.
		int width = (int) (anchor.width() * scale);
		int height = (int) (anchor.height() * scale);
		// first position X
		int left;
		// Left wins over right, and top over bottom, if both bits are set.
		if ((gravity & 1) != 0) {
			left = area.left;
		} else if ((gravity & 2) != 0) {
			left = area.right - width;
		} else { // center
			left = area.centerX() - width / 2;
		}
		// then Y
		int top;
		if ((gravity & 8) != 0) {
			top = area.top;
		} else if ((gravity & 0x10) != 0) {
			top = area.bottom - height;
		} else { // center
			top = area.centerY() - height / 2;
		}
		return new Rect(left, top, left + width, top + height);
	}
}

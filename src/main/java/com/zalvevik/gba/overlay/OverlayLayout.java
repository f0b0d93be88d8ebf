/*
 * Declares the two layout calls, each returning rectangles keyed by control name, plus a set of
 * shared rectangles that the layouts size controls from. The fields are implicitly public static
 * final, but Rect is mutable, so changing one of them changes it for every user.
 */
package com.zalvevik.gba.overlay;

import android.graphics.Rect;

import java.util.Map;

public interface OverlayLayout {
	/**
	 * DefaultOverlayLayout reads only the width and height of these, so dpadRect starts as 120x120
	 * before density scaling.
	 */
	Rect dpadRect = new Rect(0, 0, 120, 120);
	Rect abRect = new Rect(144, 0, 256, 48);
	Rect selectRect = new Rect(208, 0, 256, 48);
	Rect leftShoulderRect = new Rect(144, 0, 192, 48);
	Rect rightShoulderRect = new Rect(144, 48, 256, 96);

	Rect startRect = new Rect(166, 96, 256, 128);
	Rect leftTriggerRect = new Rect(0, 120, 64, 160);
	Rect rightTriggerRect = new Rect(64, 120, 128, 160);

	Rect lowerLeftRect = new Rect(0, 176, 48, 224);
	Rect lowerMidLeftRect = new Rect(48, 176, 96, 224);
	Rect lowerMidRightRect = new Rect(96, 176, 144, 224);
	Rect lowerRightRect = new Rect(144, 176, 192, 224);
	Rect farRightRect = new Rect(192, 176, 240, 224);
	Rect rightRect = new Rect(192, 128, 240, 176);

	Rect tinyLeftRect = new Rect(0, 224, 32, 256);
	Rect tinyMidLeftRect = new Rect(32, 224, 64, 256);
	Rect tinyMidRightRect = new Rect(64, 224, 96, 256);
	Rect menuRect = new Rect(96, 224, 128, 256);
	Rect tinyRightRect = new Rect(128, 224, 160, 256);

	/**
	 * Implementations return keys such as video, dpad, ab, tl, tr, start and menu; the cache
	 * variant skips its saved file for this call.
	 */
	Map<String, Rect> getDefaultLayout(int maxWidth, int maxHeight, boolean kbOpen);
	Map<String, Rect> getLayout(int maxWidth, int maxHeight, boolean kbOpen);
}

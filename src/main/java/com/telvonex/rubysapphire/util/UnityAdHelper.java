/*
 * Starts Unity Ads and shows an ad on about half of the calls to showAdIfReady, spaced at least a
 * minute apart. The last-shown time is a static field shared by all callers.
 */
package com.telvonex.rubysapphire.util;

import android.app.Activity;
import android.content.Context;

import com.unity3d.ads.UnityAds;

import java.util.Random;

public class UnityAdHelper {

	public static void initAds(Context context) {
		initializeUnityAds(context);
	}

	// UNITY ADS
	private static void initializeUnityAds(Context context) {
		// The context is cast to Activity, so passing any other kind of context throws
		// ClassCastException.
		UnityAds.initialize((Activity) context, "YOUR_UNITY_GAME_ID", null);
	}

	// DELAY ADS
	private static long lastAdTime = -1;

	private static enum AdType {
		NORMAL, LONG
	};

	private static boolean hasTimePassed(AdType type) {
		boolean allowed = true;
		// The first check records the time and allows the ad. Later checks allow it only after 60
		// s, or 80 s for LONG, and only an allowed check resets the clock. For example, checks at
		// 0, 30 s and 65 s give allow, deny, allow.
		if (lastAdTime == -1) {
			lastAdTime = System.currentTimeMillis();
		} else {
			long duration = System.currentTimeMillis() - lastAdTime;
			long delta = 60000;
			if(type == AdType.LONG){
				delta = 80000;
			}
			if (duration < delta) {
				allowed = false;
			}
			if (allowed) {
				lastAdTime = System.currentTimeMillis();
			}
		}
		return allowed;
	}



	public static void showAdIfReady(Context context) {
		// The coin flip and the readiness test come before the timer check, so a lost flip or an
		// unready ad leaves lastAdTime unchanged.
		if (new Random().nextBoolean()) {
			if (UnityAds.isReady()) {
				if(hasTimePassed(AdType.NORMAL)) {
					UnityAds.show((Activity) context);
				}
			}
		}
	}
}

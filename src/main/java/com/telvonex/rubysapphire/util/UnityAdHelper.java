package com.telvonex.rubysapphire.util;

import android.app.Activity;
import android.content.Context;

import com.unity3d.ads.UnityAds;

import java.util.Random;

public class UnityAdHelper {

	public static void initAds(Context mContext) {
		initializeUnityAds(mContext);
	}

	// UNITY ADS
	private static void initializeUnityAds(Context mContext) {
		// The context must be an Activity or this cast throws.
		UnityAds.initialize((Activity) mContext, "YOUR_UNITY_GAME_ID", null);
	}

	// DELAY ADS
	private static long first = -1;

	private static enum AdType {
		NORMAL, LONG
	};

	/**
	 * The first call only records the time and allows an ad. Later calls allow one only after 60 s
	 * (80 s for LONG) since the last allowed ad, and reset the clock when they allow it.
	 */
	private static boolean hasTimePassed(AdType type) {
		boolean bool = true;
		if (first == -1) {
			first = System.currentTimeMillis();
		} else {
			long duration = System.currentTimeMillis() - first;
			long delta = 60000;
			if(type == AdType.LONG){
				delta = 80000;
			}
			if (duration < delta) {
				bool = false;
			}
			if (bool) {
				first = System.currentTimeMillis();
			}
		}
		return bool;
	}



	public static void showAdIfReady(Context mContext) {
		// About half of all calls skip the ad outright, before readiness or timing are checked.
		if (new Random().nextBoolean()) {
			if (UnityAds.isReady()) {
				if(hasTimePassed(AdType.NORMAL)) {
					UnityAds.show((Activity) mContext);
				}
			}
		}
	}
}

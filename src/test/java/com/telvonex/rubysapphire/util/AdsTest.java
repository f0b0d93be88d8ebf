/*
 * Checks two ad helpers under Robolectric. UnityAdHelper must show at most one Unity ad a minute
 * however often it is asked, and AdsInitializer must start the StartApp SDK only once across
 * activities. Both keep static state, so each test first resets that state by reflection and then
 * compares an SDK counter with its value before the calls.
 */
package com.telvonex.rubysapphire.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.startapp.android.publish.StartAppSDK;
import com.unity3d.ads.UnityAds;
import com.zalvevik.gba.ads.AdsInitializer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Writes a static field by reflection, private or not. getDeclaredField looks only at the
     * given class, and a renamed field makes the test throw NoSuchFieldException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void unityShowsOneAdAMinute() throws Exception {
        setStatic(UnityAdHelper.class, "lastAdTime", -1L); // no ad shown yet in this process
        UnityAdHelper.initAds(activity);
        int shown = UnityAds.getShownCount();
        // About half the calls skip outright; 64 calls all skipping is a 2^-64 chance
        for (int i = 0; i < 64; i++) {
            UnityAdHelper.showAdIfReady(activity);
        }
        assertEquals(shown + 1, UnityAds.getShownCount());
        // Moving the last ad 61 seconds into the past opens the one-minute gap, so the next 64
        // calls should add exactly one more shown ad.
        setStatic(UnityAdHelper.class, "lastAdTime", System.currentTimeMillis() - 61000);
        for (int i = 0; i < 64; i++) {
            UnityAdHelper.showAdIfReady(activity);
        }
        assertEquals(shown + 2, UnityAds.getShownCount());
    }

    @Test
    public void startAppIsInitializedOnce() throws Exception {
        // Clearing the flag makes the count independent of earlier tests in the same JVM.
        setStatic(AdsInitializer.class, "initialized", false);
        int inits = StartAppSDK.getInitCount();
        AdsInitializer.initialize(activity);
        AdsInitializer.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(inits + 1, StartAppSDK.getInitCount());
    }
}

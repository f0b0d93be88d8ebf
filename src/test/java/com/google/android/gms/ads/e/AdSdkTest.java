/*
 * Robolectric tests of classes from the ads packages, each using an Activity built through the
 * full lifecycle. The first measures and lays out a view of class b with and without a child. The
 * second wraps an anonymous j in ll and checks three things: each getter of ll returns what was
 * set on the mapper, images come back as hy entries, and ll's calls reach particular mapper
 * methods.
 */
package com.google.android.gms.ads.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.j;
import com.google.android.gms.internal.gm;
import com.google.android.gms.internal.hy;
import com.google.android.gms.internal.ll;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds an image whose three accessors return the given drawable, the parsed URI and the
     * scale, for comparison with what hy reports.
     */
    private static com.google.android.gms.ads.b.a_2.a_3 image(final Drawable drawable, final String uri, final double scale) {
        return new com.google.android.gms.ads.b.a_2.a_3() {
            @Override public Drawable a() { return drawable; }
            @Override public Uri b() { return Uri.parse(uri); }
            @Override public double c() { return scale; }
        };
    }

    @Test
    public void theAdViewTakesItsAdSizeUntilAChildCentresInIt() {
        b view = new b(activity);
        // With no child, a 320x50 size measures to exactly that.
        view.setAdSize(new AdSize(320, 50));
        view.setAdUnitId("unit");
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
        assertEquals("unit", view.getAdUnitId());

        View child = new View(activity);
        // A 300x40 child sets the measured width; laid out in 320x50 it is centred, (320-300)/2 =
        // 10 from the left and (50-40)/2 = 5 from the top.
        view.addView(child, new ViewGroup.LayoutParams(300, 40));
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(300, view.getMeasuredWidth());
        view.layout(0, 0, 320, 50);
        assertEquals(10, child.getLeft());
        assertEquals(5, child.getTop());
    }

    @Test
    public void theMapperIsHandedOnWithItsViewsUnwrapped() {
        final View[] views = new View[3];
        final boolean[] impressions = new boolean[1];
        final Drawable drawable = new ColorDrawable(0xFF00FF00);
        final gm controller = new gm() { };
        j mapper = new j() {
            {
                // The initialiser block fills the fields that ll's getters are checked against.
                headline = "Headline";
                body = "Body";
                callToAction = "Install";
                starRating = 4.5;
                store = "Store";
                price = "Free";
                images = Arrays.asList(image(drawable, "https://example.com/1.png", 2));
                video = new Video(controller);
                a(true);
                c.putString("extra", "value");
            }

            // Each view hook records the view it gets in its own slot and d() flags an impression,
            // so ll's calls below can be traced.
            @Override public void a(View view) { views[0] = view; }
            @Override public void b(View view) { views[1] = view; }
            @Override public void c(View view) { views[2] = view; }
            @Override public void d() { impressions[0] = true; }
        };
        ll ad = new ll(mapper);
        assertEquals("Headline", ad.a());
        assertEquals("Body", ad.c());
        assertEquals("Install", ad.e());
        assertEquals(4.5, ad.f(), 0);
        assertEquals("Store", ad.g());
        assertEquals("Free", ad.h());
        // j() is expected true and k() false after the a(true) call above.
        assertTrue(ad.j());
        assertFalse(ad.k());
        assertEquals("value", ad.l().getString("extra"));
        assertSame(controller, ad.m());
        List<?> images = ad.b();
        hy first = (hy) images.get(0);
        assertSame(drawable, first.a());
        assertEquals(Uri.parse("https://example.com/1.png"), first.b());
        assertEquals(2, first.c(), 0);
        assertNull(ad.d()); // no logo
        // i() on ll is expected to reach the mapper's d().
        ad.i();
        assertTrue(impressions[0]);
        View view = new View(activity);
        // Views go in wrapped in com.google.android.gms.a.b, and the mapper must get back the same
        // bare view instance.
        ad.a(new com.google.android.gms.a.b(view));
        ad.b(new com.google.android.gms.a.b(view));
        ad.c(new com.google.android.gms.a.b(view));
        assertSame(view, views[2]); // a() goes to the mapper's c()
        // Every call passes the same view, so these two checks only show that the mapper's a and b
        // were each reached.
        assertSame(view, views[0]);
        assertSame(view, views[1]);
    }
}

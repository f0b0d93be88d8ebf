/*
 * STAND-IN for a piece of the Google Mobile Ads SDK, an ad service that is not rebuilt here:
 * an image of a native ad: drawable, source and scale.
 */
package com.google.android.gms.internal;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public final class hy implements ii {
    private final Drawable drawable;
    private final Uri uri;
    private final double scale;

    public hy(Drawable drawable, Uri uri, double scale) {
        this.drawable = drawable;
        this.uri = uri;
        this.scale = scale;
    }

    public Drawable a() {
        return drawable;
    }

    public Uri b() {
        return uri;
    }

    public double c() {
        return scale;
    }
}

/*
 * STAND-IN for a piece of the Google Mobile Ads SDK, an ad service that is not rebuilt here:
 * a native ad's parts; a_3 is one of its images.
 */
package com.google.android.gms.ads.b;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class a_2 {

    public abstract static class a_3 {
        /** The image. */
        public abstract Drawable a();

        /** Where the image comes from. */
        public abstract Uri b();

        /** The image's scale. */
        public abstract double c();
    }
}

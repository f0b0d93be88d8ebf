/*
 * STAND-IN for a piece of the Google Mobile Ads SDK, an ad service that is not rebuilt here:
 * wraps an object, and unwraps it again.
 */
package com.google.android.gms.a;

public final class b implements a_2 {
    private final Object object;

    public b(Object object) {
        this.object = object;
    }

    public static Object a(a_2 wrapped) {
        return ((b) wrapped).object;
    }
}

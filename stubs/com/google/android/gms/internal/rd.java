/*
 * STAND-IN for a piece of the Google Mobile Ads SDK, an ad service that is not rebuilt here:
 * its log.
 */
package com.google.android.gms.internal;

import android.util.Log;

public final class rd {
    private rd() {
    }

    public static void b(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}

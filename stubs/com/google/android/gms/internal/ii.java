/*
 * STAND-IN for a piece of the Google Mobile Ads SDK, an ad service that is not rebuilt here:
 * an image of a native ad as the SDK hands it on.
 */
package com.google.android.gms.internal;

public interface ii {
}

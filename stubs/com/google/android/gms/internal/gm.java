/*
 * STAND-IN for a piece of the Google Mobile Ads SDK, an ad service that is not rebuilt here:
 * a native ad's video controller.
 */
package com.google.android.gms.internal;

public interface gm {
}

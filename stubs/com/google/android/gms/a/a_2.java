/*
 * STAND-IN for a piece of the Google Mobile Ads SDK, an ad service that is not rebuilt here:
 * an object wrapped to cross into the SDK.
 */
package com.google.android.gms.a;

public interface a_2 {
}

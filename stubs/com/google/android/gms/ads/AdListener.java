/*
 * STAND-IN for a piece of the Google Mobile Ads SDK, an ad service that is not rebuilt here:
 * the listener of an ad view's events.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
}

/*
 * STAND-IN for a piece of the Google Mobile Ads SDK, an ad service that is not rebuilt here:
 * the mark of the SDK's own classes.
 */
package com.google.android.gms.internal;

public @interface nn {
}

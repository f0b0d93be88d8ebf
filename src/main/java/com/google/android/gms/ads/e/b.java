/*
 * A view group that holds one ad view. It centres its first child, and while no child is visible
 * it sizes itself from the configured ad size. The listener, size and unit id all live in the one
 * gp object made in the constructor, and each getter and setter passes straight through to it.
 */
package com.google.android.gms.ads.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.internal.gp;
import com.google.android.gms.internal.nn;
import com.google.android.gms.internal.rd;

@nn
public final class b extends ViewGroup {
    /**
     * Assigned only in the constructor, and every accessor below goes through it, so replacing it
     * would drop the listener, size and unit id set so far.
     */
    private gp a;

    protected b(Context context) {
        super(context);
        this.a = new gp();
    }

    public AdListener getAdListener() {
        return this.a.b();
    }

    public AdSize getAdSize() {
        return this.a.c();
    }

    public String getAdUnitId() {
        return this.a.e();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the first child is laid out; any further children keep whatever position they had.
        View child = getChildAt(0);
        if (child != null && child.getVisibility() != View.GONE) {
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Centring example: a 320-wide child in a 400-wide box gives freeWidth 80 and
            // childLeft 40. A child wider than the box gets a negative offset and overhangs both
            // sides about equally.
            int freeWidth = (right - left) - childWidth;
            int childLeft = freeWidth / 2;
            int freeHeight = (bottom - top) - childHeight;
            int childTop = freeHeight / 2;
            child.layout(childLeft, childTop, childWidth + childLeft, childHeight + childTop);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        View child = getChildAt(0);
        // With no child, or only a GONE one, the group reserves the ad size's footprint instead of
        // collapsing to zero.
        if (child == null || child.getVisibility() == View.GONE) {
            AdSize adSize = null;
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                rd.b("Unable to retrieve ad size.", e);
            }
            if (adSize != null) {
                Context context = getContext();
                width = adSize.getWidthInPixels(context);
                height = adSize.getHeightInPixels(context);
            }
        } else {
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = child.getMeasuredWidth();
            height = child.getMeasuredHeight();
        }
        // Each dimension is first raised to the suggested minimum, then fitted to the parent's
        // spec by resolveSize: under EXACTLY the spec size wins, and under AT_MOST the smaller of
        // the two wins.
        setMeasuredDimension(View.resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec), View.resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    public void setAdListener(AdListener adListener) {
        this.a.a(adListener);
    }

    public void setAdSize(AdSize adSize) {
        this.a.a(new AdSize[]{adSize});
    }

    public void setAdUnitId(String adUnitId) {
        this.a.a(adUnitId);
    }
}

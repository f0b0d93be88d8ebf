/*
 * STAND-IN for a piece of the Google Mobile Ads SDK, an ad service that is not rebuilt here:
 * the mapper of a native app-install ad, whose texts, images and flags a mediation adapter sets.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.b.a_2;
import com.google.android.gms.internal.gm;

import java.util.List;

public abstract class j extends i {
    protected String headline;
    protected List<a_2.a_3> images;
    protected String body;
    protected a_2.a_3 icon;
    protected String callToAction;
    protected double starRating;
    protected String store;
    protected String price;
    protected Video video;

    public final String e() {
        return headline;
    }

    public final List<a_2.a_3> f() {
        return images;
    }

    public final String g() {
        return body;
    }

    public final a_2.a_3 h() {
        return icon;
    }

    public final String i() {
        return callToAction;
    }

    public final double j() {
        return starRating;
    }

    public final String k() {
        return store;
    }

    public final String l() {
        return price;
    }

    public final Video m() {
        return video;
    }

    /** The ad's video, reached through its controller. */
    public static final class Video {
        private final gm controller;

        public Video(gm controller) {
            this.controller = controller;
        }

        public gm a() {
            return controller;
        }
    }
}

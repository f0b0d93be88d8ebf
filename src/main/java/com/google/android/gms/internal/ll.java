/*
 * Adapts a mediation mapper to lf.a_2, with each method forwarding to one mapper call. View
 * handles are passed through com.google.android.gms.a.b.a and the result is cast to View. Image
 * objects are re-created as hy instances from their three accessor values. A null image list, a
 * null logo image or a null m() result comes back as null rather than being wrapped.
 */
package com.google.android.gms.internal;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

@nn
public class ll extends lf.a_2 {
    private final com.google.android.gms.ads.mediation.j a;

    public ll(com.google.android.gms.ads.mediation.j mapper) {
        this.a = mapper;
    }

    @Override
    public String a() {
        return this.a.e();
    }

    @Override
    public void a(com.google.android.gms.a.a_2 view) {
        // The result of b.a is cast to View, so a handle whose result is not a View throws
        // ClassCastException before the mapper is reached.
        this.a.c((View) com.google.android.gms.a.b.a(view));
    }

    @Override
    public List b() {
        List<com.google.android.gms.ads.b.a_2.a_3> localImageList = this.a.f();
        if (localImageList != null) {
            // Each image's a(), b() and c() values go into a new hy in that order, so the returned
            // list matches the mapper's list in length and order.
            List<Object> imageList = new ArrayList<>();
            for (com.google.android.gms.ads.b.a_2.a_3 image : localImageList) {
                imageList.add(new hy(image.a(), image.b(), image.c()));
            }
            return imageList;
        }
        return null;
    }

    @Override
    public void b(com.google.android.gms.a.a_2 view) {
        this.a.a((View) com.google.android.gms.a.b.a(view));
    }

    @Override
    public String c() {
        return this.a.g();
    }

    @Override
    public void c(com.google.android.gms.a.a_2 view) {
        this.a.b((View) com.google.android.gms.a.b.a(view));
    }

    @Override
    public ii d() {
        com.google.android.gms.ads.b.a_2.a_3 logoImage = this.a.h();
        if (logoImage != null) {
            return new hy(logoImage.a(), logoImage.b(), logoImage.c());
        }
        return null;
    }

    @Override
    public String e() {
        return this.a.i();
    }

    @Override
    public double f() {
        return this.a.j();
    }

    @Override
    public String g() {
        return this.a.k();
    }

    @Override
    public String h() {
        return this.a.l();
    }

    @Override
    public void i() {
        this.a.d();
    }

    @Override
    public boolean j() {
        return this.a.a();
    }

    @Override
    public boolean k() {
        return this.a.b();
    }

    @Override
    public Bundle l() {
        return this.a.c();
    }

    @Override
    public gm m() {
        // A null m() yields null here instead of a NullPointerException from calling a() on it.
        if (this.a.m() != null) {
            return this.a.m().a();
        }
        return null;
    }
}

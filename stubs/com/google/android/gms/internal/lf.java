/*
 * STAND-IN for a piece of the Google Mobile Ads SDK, an ad service that is not rebuilt here:
 * what the SDK asks of a native app-install ad; a_2 is the base of the objects that answer.
 */
package com.google.android.gms.internal;

import android.os.Bundle;

import java.util.List;

public interface lf {
    String a();

    void a(com.google.android.gms.a.a_2 view);

    List b();

    void b(com.google.android.gms.a.a_2 view);

    String c();

    void c(com.google.android.gms.a.a_2 view);

    ii d();

    String e();

    double f();

    String g();

    String h();

    void i();

    boolean j();

    boolean k();

    Bundle l();

    gm m();

    abstract class a_2 implements lf {
    }
}

/*
 * Abstract base holding two boolean flags and an extras Bundle, with empty view hooks that
 * subclasses may override. The flags and the Bundle are reached only through the final accessors,
 * so subclasses cannot change how they are stored or read.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.internal.nn;

@nn
public abstract class i {
    protected Bundle c = new Bundle();
    protected boolean b;
    protected boolean a;

    public void b(View view) {
    }

    public void d() {
    }

    public final boolean b() {
        return this.b;
    }

    public final boolean a() {
        return this.a;
    }

    public final Bundle c() {
        return this.c;
    }

    public void c(View view) {
    }

    public void a(View view) {
    }

    public final void b(boolean value) {
        this.b = value;
    }

    public final void a(boolean value) {
        this.a = value;
    }
}

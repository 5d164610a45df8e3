/*
 * Stand-in for the ad SDK's banner view, so that tDrums builds and runs without it: no network and
 * no ads. It shows nothing, and each load is reported as done to the listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import k0.c_2;
import k0.f_2;

public class AdView extends View {
    private c_2 listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(c_2 listener) {
        this.listener = listener;
    }

    /** Loads a blank banner. The view's handler reports it, so a listener set just after hears it. */
    public void b(f_2 request) {
        post(() -> { if (listener != null) {listener.m();} });
    }

    /** Destroys the banner. */
    public void a() {}

    /** Pauses the banner. */
    public void c() {}

    /** Resumes the banner. */
    public void d() {}
}

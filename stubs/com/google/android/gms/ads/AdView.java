/*
 * Stand-in for the ad SDK's banner view, so that tDrums builds and runs without it: no network and
 * no ads. It shows nothing, and each load is reported as done to the listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads a blank banner. The view's handler reports it, so a listener set just after hears it. */
    public void loadAd(AdRequest request) {
        // Always reports a load on a later handler turn; the SDK fetches over the network and can
        // report failure instead.
        post(() -> { if (listener != null) {listener.onAdLoaded();} });
    }

    /** Destroys the banner. */
    public void destroy() {}

    /** Pauses the banner. */
    public void pause() {}

    /** Resumes the banner. */
    public void resume() {}
}

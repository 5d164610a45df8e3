/* Stand-in for the ad SDK's ad listener. */
package com.google.android.gms.ads;

/**
 * Only onAdLoaded here; the SDK's listener has more callbacks.
 */
public abstract class AdListener {
    /** A banner has loaded. */
    public void onAdLoaded() {}
}

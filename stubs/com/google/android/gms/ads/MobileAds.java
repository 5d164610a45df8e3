/* Stand-in for the ad SDK's start-up: nothing to start, so it reports done at once. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once on the caller's thread; the SDK calls back later, once start-up ends.
        listener.onInitializationComplete(new InitializationStatus());
    }
}

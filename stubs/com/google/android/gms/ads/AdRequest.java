/* Stand-in for the ad SDK's ad request and its builder. */
package com.google.android.gms.ads;

public class AdRequest {
    /**
     * This builder has no options, unlike the SDK's.
     */
    public static class Builder {
        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

/* Stand-in for the ad SDK's start-up status. */
package com.google.android.gms.ads.initialization;

/**
 * Empty here; the SDK's status gives each adapter's state.
 */
public class InitializationStatus {}

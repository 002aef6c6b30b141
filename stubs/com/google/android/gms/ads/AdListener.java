// Stand-in for the ad SDK's interstitial listener: the two events that the app overrides.
package com.google.android.gms.ads;

/**
 * Unlike the ad SDK's AdListener, this stub has no onAdFailedToLoad or onAdOpened.
 */
public class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}

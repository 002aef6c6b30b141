// Stand-in for the ad SDK's interstitial. There is no ad network here: a load finds no ad, so
// nothing is loaded and there is nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    String adUnitId;
    AdListener listener;
    boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * This stub never sets loaded or calls the listener, whereas the ad SDK reports each load's
     * result to the listener.
     */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "No ad network: no ad for unit " + adUnitId);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return false;
    }

    /** Shows the loaded ad. */
    public void show() {
        if (!loaded)
            throw new IllegalStateException("No ad is loaded");
        loaded = false;
    }
}

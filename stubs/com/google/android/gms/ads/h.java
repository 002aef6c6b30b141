// Stand-in for the ad SDK's interstitial. There is no ad network here: a load finds no ad, so
// nothing is loaded and there is nothing to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class h {
    String adUnitId;
    a_2 listener;
    boolean loaded;

    public h(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Sets the listener. */
    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void a(c_2 request) {
        Log.i("Ads", "No ad network: no ad for unit " + adUnitId);
    }

    /** Is an ad loaded. */
    public boolean a() {
        return loaded;
    }

    /** Is an ad loading. */
    public boolean b() {
        return false;
    }

    /** Shows the loaded ad. */
    public void c() {
        if (!loaded)
            throw new IllegalStateException("No ad is loaded");
        loaded = false;
    }
}

// Stand-in for the ad SDK's interstitial listener: the two events that the app overrides.
package com.google.android.gms.ads;

public class a_2 {
    public void a() {
    }

    public void d() {
    }
}

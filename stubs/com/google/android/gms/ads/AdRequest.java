// Stand-in for the ad SDK's ad request, built by new AdRequest.Builder().build().
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * The ad SDK's Builder also takes options such as addKeyword, while this stub has only build.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

/*
 * Manages one interstitial ad through the Google Mobile Ads SDK for the main activity. The
 * constructor reads a network index and per-network weights from shared preferences. initNetwork
 * then records the index and the time, and creates and loads the ad only for index 0. Callers use
 * ensureInterstitial to check readiness and request loads, and showInterstitial to display the ad
 * and record when it was shown. Closed and loaded events go to the activity's homeFragment, so
 * they arrive only when the activity is a MainActivity.
 */
package free.vpn.proxy.unblock.android.easy.app.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import free.vpn.proxy.unblock.android.easy.app.MainActivity;

public class InterstitialAds {
    /**
     * Static and replaced by each constructor, so every instance, and the static loadAdWeights,
     * uses the latest activity's preferences. Before any constructor runs it is null, and
     * loadAdWeights then leaves every weight at 0.
     */
    private static SharedPreferences prefs;
    public static int adNetworkCount = 2;
    /**
     * Sized from adNetworkCount when the class loads; loadAdWeights fills it.
     */
    public static int adWeights[] = new int[adNetworkCount];
    public InterstitialAd interstitial;
    private Activity activity;

    /**
     * Only index 0 has loading or showing code, so any other value turns off both.
     */
    public int adNetwork = 0;
    public boolean isPremium() {
        return false;
    }
    public InterstitialAds(Activity activity) {
        this.activity = activity;
        prefs = activity.getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // lastAdNetwork takes priority and -1 means it was never stored; only then is
        // firstAdNetwork read. An index at or above adNetworkCount falls back to 0, so 5 becomes
        // 0.
        adNetwork = prefs.getInt("lastAdNetwork", -1);
        if (adNetwork == -1) {
            adNetwork = prefs.getInt("firstAdNetwork", 0);
        }

        if (adNetwork >= adNetworkCount) {
            adNetwork = 0;
        }

        loadAdWeights();

        initNetwork();
    }

    public void initNetwork() {
        // Seconds since the epoch; ensureInterstitial measures the age of the last initialisation
        // against this lastAdInit value.
        long existingAdCreation = System.currentTimeMillis() / 1000;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lastAdNetwork", adNetwork);
        editor.putLong("lastAdInit", existingAdCreation);
        // commit writes synchronously, so the choice is stored before loading starts.
        editor.commit();

        if (adNetwork == 0) {
            loadInterstitial();
        }
    }

    private void loadInterstitial() {
        try {
            // The ad object and its listener are created once; later calls only send another
            // request.
            if (interstitial == null) {
                interstitial = new InterstitialAd(activity);
                interstitial.setAdUnitId(prefs.getString("adInterstitial", ""));
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        try {
                            // adNetwork is public and may change, so it is checked again when the
                            // event fires. A failed cast or a missing fragment is ignored.
                            if (adNetwork == 0) {
                                ((MainActivity)activity).homeFragment.onInterstitialEvent();
                            }
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onAdLoaded() {
                        try {
                            // Passes 500 to the fragment as the delay before it handles the loaded
                            // ad.
                            if (adNetwork == 0) {
                                ((MainActivity)activity).homeFragment.onInterstitialEventDelayed(500);
                            }
                        } catch (Exception e) {}
                    }
                });
            }

            requestAd();
        } catch (Exception e) {}
    }

    /**
     * Reads adWeight0, adWeight1 and so on into adWeights, using 0 when a key is missing or the
     * read throws.
     */
    public static void loadAdWeights() {
        try {
            for (int i = 0; i < adNetworkCount; i++) {
                try {
                    adWeights[i] = prefs.getInt("adWeight" + String.valueOf(i), 0);
                } catch (Exception e) {
                    adWeights[i] = 0;
                }
            }
        } catch (Exception e) {}
    }

    public void onPause() {
    }

    private boolean isPrimaryLoaded() {
        try {
            // isLoaded means an ad is ready to show.
            if (interstitial != null && interstitial.isLoaded()) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    private boolean isSecondaryLoaded() {
        try {
            // Reports a request still in progress, not a loaded ad.
            if (interstitial != null && interstitial.isLoading()) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Builds a request with no targeting. A null interstitial throws and is swallowed here, while
     * requestInterstitial checks for null instead.
     */
    private void requestAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitial.loadAd(adRequest);
        } catch (Exception e) {}
    }

    public void requestInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        if (interstitial != null)
            interstitial.loadAd(adRequest);
    }

    public void refresh() {
        try {
            // Requests only when no ad is ready and none is in progress, so repeated calls do not
            // stack loads.
            if (!isPrimaryLoaded() && !isSecondaryLoaded()) {
                requestAd();
            }
        } catch (Exception e) {}
    }

    public void onResume() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * An interstitial shows in an activity of its own, so nothing of it is on this screen to
     * close.
     */
    public boolean onBackPressed() {
        return false;
    }


    public void onDestroy() {
    }

    /**
     * Detaching the listener stops events from reaching the activity. Afterwards
     * requestInterstitial does nothing until initNetwork rebuilds the ad.
     */
    public void destroy() {
        if (interstitial != null) {
            interstitial.setAdListener(null);
            interstitial = null;
        }
    }

    /**
     * Returns true only when network 0 has an ad ready. Otherwise it requests a load, unless one
     * is in progress and lastAdInit is no more than 180 seconds old (15 * 12). For example, a load
     * still in progress 200 seconds after initNetwork triggers another request. Only initNetwork
     * updates lastAdInit, so the age counts from initialisation, not from the last request.
     */
    public boolean ensureInterstitial() {
        boolean isPrimary = adNetwork == 0 && isPrimaryLoaded();
        boolean isSecondary = isBackupLoaded();

        long existingAdCreationInt = prefs.getLong("lastAdInit", 0);
        long timestamp = System.currentTimeMillis() / 1000;

        if (!isPrimary) {
            if (!isSecondary || (isSecondary && (timestamp - existingAdCreationInt) > (15 * 12))) {
                requestInterstitial();
            }
        }

        return isPrimary;
    }

    public boolean isBackupLoaded() {
        return adNetwork == 0 && isSecondaryLoaded();
    }

    /**
     * Any exception, including one from a null interstitial, gives false.
     */
    private boolean showInterstitialNow() {
        try {
            interstitial.show();
            return true;
        } catch (Exception e) {}
        return false;
    }


    /**
     * Shows the ad only for network 0. On success it stores the current time in milliseconds under
     * interstitialLastShow.
     */
    public boolean showInterstitial() {
        boolean interstitialShown = false;

        if (adNetwork == 0) {
            interstitialShown = showInterstitialNow();
        }

        if (interstitialShown) {
            try {
                Time time = new Time();
                time.setToNow();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("interstitialLastShow", time.toMillis(true));
                editor.commit();
            } catch (Exception e) {}
        }

        return interstitialShown;
    }
}

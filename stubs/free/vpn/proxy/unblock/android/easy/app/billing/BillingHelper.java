// Stand-in for in-app billing. There is no store here, so it answers unpaid: setup succeeds, the
// inventory holds no store prices and only the purchases that a test's own call added, a purchase
// flow ends in failure, and consuming removes the purchase.
package free.vpn.proxy.unblock.android.easy.app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {
    private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public BillingHelper(Context context, String publicKey) {
    }

    /** For tests only: the store then reports this purchase as owned. */
    public static void addOwnedPurchase(Purchase purchase) {
        synchronized (owned) {
            owned.put(purchase.sku, purchase);
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final SetupFinishedListener listener) {
        handler.post(new Runnable() {
            public void run() {
                listener.onSetupFinished(new BillingResult(true, "Setup successful"));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final QueryInventoryListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (owned) {
            inventory.purchases.putAll(owned);
        }
        handler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(true, "Inventory refreshed"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseFinishedListener listener, String payload) {
        log("No store: purchase of " + sku + " (payload " + payload + ") fails");
        handler.post(new Runnable() {
            public void run() {
                listener.onPurchaseFinished(new BillingResult(false, "Billing unavailable"), null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        synchronized (owned) {
            owned.remove(purchase.sku);
        }
        handler.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, new BillingResult(true, "Consumed"));
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        log("Activity result " + requestCode + " is not a purchase of this store");
        return false;
    }

    public void dispose() {
        log("Disposed");
    }

    private void log(String message) {
        if (debugLogging)
            Log.d("BillingHelper", message);
    }
}

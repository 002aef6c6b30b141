/*
 * Runs the upgrade screen: it sets up a billing helper, shows prices and savings for one
 * ad-removal item and three time plans, and has the app's server check each purchase before
 * consuming it. When the view is created the loading overlay goes up and a BillingHelper is stored
 * on MainActivity.resultHandler. Once setup succeeds, the four SKUs are queried, and
 * inventoryListener fills the price labels and verifies any owned purchases. A tap requests an
 * invoice through InvoiceTask, whose id goes to launchPurchaseFlow; purchaseListener then calls
 * verifyPurchase, VerifyPurchaseTask posts the signature and signed data to the server, and an OK
 * status leads to consumption. The busy flag blocks new taps meanwhile, and onDestroy disposes and
 * nulls the helper, which the billing listeners check before doing work.
 */
package free.vpn.proxy.unblock.android.easy.app.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import free.vpn.proxy.unblock.android.easy.app.MainActivity;
import free.vpn.proxy.unblock.android.easy.app.R;

import java.util.Arrays;
import java.util.List;

public class UpgradeFragment extends Fragment {

    private static final String TAG = "VPN Easy Upgrade";

    /**
     * SKU ids queried in the inventory and passed to launchPurchaseFlow; InvoiceTask maps the
     * package codes "0", "1", "6" and "12" to these four, in that order.
     */
    static final String SKU_REMOVE_ADS = "remove_ads";
    static final String SKU_MONTH_1 = "1month";
    static final String SKU_MONTH_6 = "6month1";
    static final String SKU_SEASON_12 = "12month";

    View rootView;
    SharedPreferences prefs;

    public UpgradeFragment() {
        // Required empty public constructor
    }

    /**
     * Returns the text between the key and the next comma, skipping one character for the colon,
     * so the number must follow the colon directly. Example: for {"invoice_id":42,"x":1} and the
     * key "\"invoice_id\"" (12 chars), the key starts at 1, so s = 14; the next comma is 2 further
     * on, and the result is "42". If the key is absent the result is the empty string.
     */
    public static String extractNumber(String jsonString, String keyname){
        String result = "";
        if (jsonString.contains(keyname)){
            int s = jsonString.indexOf(keyname) + keyname.length() + 1;
            int e = jsonString.substring(jsonString.indexOf(keyname) + keyname.length() + 1).indexOf(',');
            result = jsonString.substring(s,s+e);
        }
        return result;
    }

    /**
     * Same scheme for a string value: it skips two characters (the colon and the opening quote)
     * and stops at the next double quote. Example: for {"status":"OK"} and the key "\"status\"" (8
     * chars), s = 1 + 8 + 2 = 11 and the closing quote is 2 further on, giving "OK". Returns empty
     * when the key is missing.
     */
    public static String extractQuoted(String jsonString, String keyname){
        String result = "";
        if (jsonString.contains(keyname)){
            int s = jsonString.indexOf(keyname) + keyname.length() + 2;
            int e = jsonString.substring(jsonString.indexOf(keyname) + keyname.length() + 2).indexOf('\"');
            result = jsonString.substring(s,s+e);
        }
        return result;
    }


    public void refreshUi() {
    }

    /**
     * Maps the three Base64 characters that clash in a query string: + becomes -, / becomes _, and
     * = padding becomes a comma, so "ab+/==" turns into "ab-_,,".
     */
    public String toUrlSafe(String str) {
        return str.replace("+", "-").replace("/", "_").replace("=", ",");
    }

    /**
     * Base64-encodes the default-charset bytes of the signed data on one line (NO_WRAP, so no
     * newlines enter the query string) and applies the same mapping as toUrlSafe.
     */
    public String encodeSignedData(String data){
        String strTest = android.util.Base64.encodeToString(data.getBytes(), android.util.Base64.NO_WRAP).toString();
        return strTest.replace("+", "-").replace("/", "_").replace("=", ",");
    }

    /** Sends the purchase signature and signed data to the server for verification. */
    boolean verifyPurchase(final free.vpn.proxy.unblock.android.easy.app.billing.Purchase p) {
        p.getDeveloperPayload();
        // Kept in a public field, holding the last purchase handed to this method.
        pendingPurchase = p;

        System.out.println("verifyDeveloperPayload");
        try {

            // Builds "&signature=...&signed_data=...&", which becomes the third argument of the
            // server call. The signature only gets the character mapping, while the signed data is
            // Base64-encoded first.
            String sSignature = "&signature=" + toUrlSafe(p.getSignature()) + "&";
            sSignature += "signed_data=" + encodeSignedData(p.getSignedData()) + "&";

            // The network call runs off the main thread and its outcome arrives in onPostExecute,
            // so the true returned below means only that the request was started.
            new VerifyPurchaseTask(p).execute(sSignature);
        }
        catch (Exception e){

        }

        return true;
    }



    public void onBuy1Month(View arg0) {
        // Each buy handler ignores taps while busy and raises the overlay before the invoice
        // request. The string is the package code that InvoiceTask sends to the server and later
        // maps back to a SKU.
        if (busy) return;
        setLoading(true);
        new InvoiceTask().execute("1");
    }

    public void onBuyRemoveAds(View arg0) {
        if (busy) return;
        setLoading(true);
        new InvoiceTask().execute("0");
    }

    public void onBuyStarter6Month(View arg0) {
        if (busy) return;
        setLoading(true);
        new InvoiceTask().execute("6");
    }


    public void onBuyStarter12Month(View arg0) {
        if (busy) return;
        setLoading(true);
        new InvoiceTask().execute("12");
    }



    /**
     * Runs the server check for one purchase and, when it passes, consumes that purchase through
     * the billing helper with consumeListener.
     */
    class VerifyPurchaseTask extends AsyncTask<String, String, String> {
        private final free.vpn.proxy.unblock.android.easy.app.billing.Purchase purchase;

        VerifyPurchaseTask(free.vpn.proxy.unblock.android.easy.app.billing.Purchase purchase) {
            this.purchase = purchase;
        }

        @Override
        protected String doInBackground(String... signature) {
            try {
                String user = prefs.getString("USER", "");
                String sSignature = signature[0];
                ((MainActivity) getActivity()).apiHelper.timeoutSeconds = 60;
                String payReturn= ((MainActivity) getActivity()).apiHelper.callApi(new String[] {"verify_android", user, sSignature});
                // Only the "status" field of the reply is kept; any exception ends in an empty
                // string, which onPostExecute treats as a failed check.
                return extractQuoted(payReturn, "\"status\"");
            } catch (Exception e) {
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            setLoading(false);
            // Only an exact "OK" leads to consumption; the overlay is lowered first, and any other
            // reply shows an error dialog instead.
            if (!result.isEmpty() && result.equals("OK")) {
                Log.d(TAG, "Purchase successful.");
                ((MainActivity) getActivity()).resultHandler.consumeAsync (purchase, consumeListener);
            }
            else {
                showMessage("Verification Error!");
            }
        }
    }


    // Called when consumption is complete
    free.vpn.proxy.unblock.android.easy.app.billing.BillingHelper.ConsumeFinishedListener consumeListener = new free.vpn.proxy.unblock.android.easy.app.billing.BillingHelper.ConsumeFinishedListener() {
        // Logs the result and lowers the overlay whether or not consumption succeeded; a success
        // only adds a log line.
        public void onConsumeFinished(free.vpn.proxy.unblock.android.easy.app.billing.Purchase purchase, free.vpn.proxy.unblock.android.easy.app.billing.BillingResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (((MainActivity) getActivity()).resultHandler == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
            }
            refreshUi();
            setLoading(false);
            Log.d(TAG, "End consumption flow.");
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
        // Disposing the helper and clearing the shared field are what the null checks in the
        // billing listeners look for, so callbacks arriving after this point return early.
        if (((MainActivity) getActivity()).resultHandler != null) {
            ((MainActivity) getActivity()).resultHandler.dispose ();
            ((MainActivity) getActivity()).resultHandler = null;
        }
    }

    private boolean busy = false;

    // Shows or hides the loading screen.
    void setLoading(boolean isLoading){
        // busy mirrors the overlay: while true, the four buy handlers do nothing until some
        // listener or task calls setLoading(false).
        busy = isLoading;
        if (isLoading)
            ((MainActivity) getActivity()).apiHelper.showLoading(rootView);
        else
            ((MainActivity) getActivity()).apiHelper.hideLoading(rootView);
    }

    /**
     * Alert titled with the app name; its OK button only closes it.
     */
    void showMessage(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder ( getActivity() );
        builder.setTitle("VPN Easy");
        builder.setMessage ( message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // User clicked OK button
            }
        });
        builder.show();
    }


    // Listener that's called when we finish querying the items and subscriptions we own
    free.vpn.proxy.unblock.android.easy.app.billing.BillingHelper.QueryInventoryListener inventoryListener = new free.vpn.proxy.unblock.android.easy.app.billing.BillingHelper.QueryInventoryListener() {
        public void onQueryInventoryFinished(free.vpn.proxy.unblock.android.easy.app.billing.BillingResult result, free.vpn.proxy.unblock.android.easy.app.billing.Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (((MainActivity) getActivity()).resultHandler == null) return;
            // On a failed query the overlay is lowered, the price labels keep their layout text
            // and no purchases are checked.
            if(result.isFailure())
            {
                setLoading(false) ;
                return;
            }
            Log.d(TAG, "Query inventory was successful.");


            // An exception while filling labels skips the remaining label updates but not the
            // purchase checks below.
            try {

                // Percentage saved by the 6-month plan against six single months, in integer
                // arithmetic after dividing each amount by 1000. Example: a 1-month amount of
                // 5,000,000 and a 6-month amount of 24,000,000 give 5000*6 = 30000 and
                // (30000-24000)*100/30000 = 20, shown as "Save 20%". Fractions are truncated.
                int save1p6 = (inventory.getSkuDetails(SKU_MONTH_1).getPriceAmount() / 1000 * 6 - inventory.getSkuDetails(SKU_MONTH_6).getPriceAmount() / 1000) * 100 / (inventory.getSkuDetails(SKU_MONTH_1).getPriceAmount()/1000*6) ;

                // Same computation for the 12-month plan against twelve single months.
                int save1p12 = (inventory.getSkuDetails(SKU_MONTH_1).getPriceAmount() / 1000 * 12 - inventory.getSkuDetails(SKU_SEASON_12).getPriceAmount() / 1000) * 100 / (inventory.getSkuDetails(SKU_MONTH_1).getPriceAmount()/1000*12) ;
               ((TextView) getActivity().findViewById(R.id.save6month)).setText("Save " + Integer.toString(save1p6) + "%");
               ((TextView) getActivity().findViewById(R.id.save12month)).setText("Save " + Integer.toString(save1p12) + "%");

                ((TextView) getActivity().findViewById(R.id.priceremoveads)).setText(inventory.getSkuDetails(SKU_REMOVE_ADS).getPrice());
                ((TextView) getActivity().findViewById(R.id.price1month)).setText(inventory.getSkuDetails(SKU_MONTH_1).getPrice());
                ((TextView) getActivity().findViewById(R.id.price6month)).setText(inventory.getSkuDetails(SKU_MONTH_6).getPrice());
                ((TextView) getActivity().findViewById(R.id.price12month)).setText(inventory.getSkuDetails(SKU_SEASON_12).getPrice());
            }
            catch (Exception e){

            }
            // Verify and consume each owned purchase
            free.vpn.proxy.unblock.android.easy.app.billing.Purchase premiumPurchase = inventory.getPurchase(SKU_REMOVE_ADS);
            // Each owned SKU goes through verifyPurchase, which starts its own server check, so up
            // to four checks can be running after this listener lowers the overlay.
            if(premiumPurchase != null) {
                verifyPurchase(premiumPurchase);
            }

            free.vpn.proxy.unblock.android.easy.app.billing.Purchase m1Purchase = inventory.getPurchase(SKU_MONTH_1);
            if(m1Purchase != null) {
                verifyPurchase(m1Purchase);
            }

            free.vpn.proxy.unblock.android.easy.app.billing.Purchase m6Purchase = inventory.getPurchase(SKU_MONTH_6);
            if(m6Purchase != null) {
                verifyPurchase(m6Purchase);
            }

            free.vpn.proxy.unblock.android.easy.app.billing.Purchase s12Purchase = inventory.getPurchase(SKU_SEASON_12);
            if(s12Purchase != null) {
                verifyPurchase(s12Purchase);
            }

            refreshUi();
            setLoading(false);
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };


    free.vpn.proxy.unblock.android.easy.app.billing.BillingHelper.PurchaseFinishedListener purchaseListener = new free.vpn.proxy.unblock.android.easy.app.billing.BillingHelper.PurchaseFinishedListener() {
        public void onPurchaseFinished(free.vpn.proxy.unblock.android.easy.app.billing.BillingResult result, free.vpn.proxy.unblock.android.easy.app.billing.Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (((MainActivity) getActivity()).resultHandler == null) return;

            // A failed purchase only lowers the overlay; a successful one goes on to server
            // verification, and the overlay raised at the tap stays up until that check finishes.
            if(result.isFailure()) {
                setLoading(false) ;
                return;
            }
            verifyPurchase(purchase);
        }
    };

    /**
     * Asks the server for a new invoice for the chosen package, then starts the store purchase
     * flow with the invoice id attached.
     */
    class InvoiceTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... pack) {
            try {
                // Stored on the fragment so that onPostExecute can pick the SKU; the field holds
                // the code of the most recent task.
                purchaseType = pack[0];

                String user = prefs.getString("USER", "");
                 // The package code travels as "&client=android&package=<code>", for example
                 // "&package=6" for the 6-month plan.
                 String paramters = "&client=android&package=" + purchaseType;

                ((MainActivity) getActivity()).apiHelper.timeoutSeconds = 60;
                String result = ((MainActivity) getActivity()).apiHelper.callApi(new String[] {"new_invoice", user, paramters});
                return result;
            } catch (Exception e) {
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // A reply is accepted only if it contains invoice_id and a value can be cut out of it;
            // otherwise an error dialog is shown.
            if (!result.isEmpty() && result.contains("invoice_id")){
                result = extractNumber(result,"\"invoice_id\"");
                if (result == ""){
                    showMessage("Error!");
                    return;
                }
                else {
                    // Package codes map back to the four SKUs; every call uses request code 10001
                    // and purchaseListener, with the invoice id as the last argument.
                    if (purchaseType.equals("0"))
                        ((MainActivity) getActivity()).resultHandler.launchPurchaseFlow (getActivity(), SKU_REMOVE_ADS, 10001, purchaseListener, result);
                    else if (purchaseType.equals("1"))
                        ((MainActivity) getActivity()).resultHandler.launchPurchaseFlow (getActivity(), SKU_MONTH_1, 10001, purchaseListener, result);
                    else if (purchaseType.equals("6"))
                        ((MainActivity) getActivity()).resultHandler.launchPurchaseFlow (getActivity(), SKU_MONTH_6, 10001, purchaseListener, result);
                    else if (purchaseType.equals("12"))
                        ((MainActivity) getActivity()).resultHandler.launchPurchaseFlow (getActivity(), SKU_SEASON_12, 10001, purchaseListener, result);
                }
                return;
            }
            showMessage("Error!");
        }
    }

    public free.vpn.proxy.unblock.android.easy.app.billing.Purchase pendingPurchase;
    private String purchaseType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upgrade, container, false);
        // The "MyPrefs" file holds the "USER" id that both tasks send to the server.
        prefs = ((MainActivity) getActivity()).getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        // start wait screen
        setLoading(true);


        ((RelativeLayout) rootView.findViewById(R.id.buyremoveads)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBuyRemoveAds(view);
            }
        });
        ((RelativeLayout) rootView.findViewById(R.id.buy1month)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBuy1Month(view);
            }
        });
        ((RelativeLayout) rootView.findViewById(R.id.buy6month)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBuyStarter6Month(view);
            }
        });
        ((RelativeLayout) rootView.findViewById(R.id.buy12month)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBuyStarter12Month(view);
            }
        });

        Log.d(TAG, "Creating IAB helper.");
        ((MainActivity) getActivity()).resultHandler = new free.vpn.proxy.unblock.android.easy.app.billing.BillingHelper(getActivity(), "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvtTZWGJKfZzNFxDnKzgdooKcj+C93pdXbNmGhn7RaYXEEgv8TL88Z+J80f/HnzO1rDVsntyXfiTjXPXRZ5OzY4x03vFMkiaRLjN23vITiJsa6HofHscHayB4bQLhVNdDJ7PV2R88sgDQ6eZgi9pFgAY5VfDWNTiIDEqy5qz5rlXc7NhpOVAR89CcLo7oRvVZI2HvoIdVDfbrQodNTL0xaGzV6BydJlRgZ0cxjb73Balkim6BUis9wxFG6ylHVlzLmf20W0kL64wRwBEdgjJ59Fbtf7ItQfhcLWdGjEbAzDv9MmgUL4i0KZIPgofLo5Ew60VsycaeVizUCHkGDnU2SQIDAQAB");

        // enable debug logging
        ((MainActivity) getActivity()).resultHandler.enableDebugLogging (true);

        // Start setup; the listener is called once setup completes.
        Log.d(TAG, "Starting setup.");
        ((MainActivity) getActivity()).resultHandler.startSetup(new free.vpn.proxy.unblock.android.easy.app.billing.BillingHelper.SetupFinishedListener() {
            public void onSetupFinished(free.vpn.proxy.unblock.android.easy.app.billing.BillingResult result) {
                Log.d(TAG, "Setup finished.");

                // A failed setup only lowers the overlay; this check comes before the disposal
                // check below.
                if (!result.isSuccess()) {
                    setLoading(false) ;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (((MainActivity) getActivity()).resultHandler == null) return;

                // Setup is done; query the inventory of owned items.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // Details for these four SKUs feed the price and savings labels, and ownership of
                // each is checked in inventoryListener.
                String[] m_skuDetails = new String[]{SKU_REMOVE_ADS, SKU_MONTH_1, SKU_MONTH_6, SKU_SEASON_12};
                List<String> skuDetails = Arrays.asList(m_skuDetails);
                ((MainActivity) getActivity()).resultHandler.queryInventoryAsync(true, skuDetails, inventoryListener);
            }
        });

        return rootView;
    }

}

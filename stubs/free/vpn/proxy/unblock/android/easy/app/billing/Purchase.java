// Stand-in for in-app billing: one owned purchase.
package free.vpn.proxy.unblock.android.easy.app.billing;

public class Purchase {
    final String sku;
    private final String developerPayload;
    private final String signedData;
    private final String signature;

    public Purchase(String sku, String developerPayload, String signedData, String signature) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.signedData = signedData;
        this.signature = signature;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getSignature() {
        return signature;
    }

    public String getSignedData() {
        return signedData;
    }
}

// Stand-in for in-app billing: a product's store price. This store gives none.
package free.vpn.proxy.unblock.android.easy.app.billing;

public class SkuDetails {
    private int priceAmount;
    private String price;

    public int getPriceAmount() {
        return priceAmount;
    }

    public String getPrice() {
        return price;
    }
}

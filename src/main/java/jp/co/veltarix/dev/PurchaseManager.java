package jp.co.veltarix.dev;

/**
 * Starts the purchase screen for a product id.
 */
public class PurchaseManager {
    public static final PurchaseManager sharedInstance = new PurchaseManager();

    public void startPurchase(String pid) {
        Vest.purchasePage(pid);
    }
}

/*
 * Checks purchase through the store command and how receipt records are saved, sent and removed.
 * BillingClient.store picks the store that billing talks to. Left null, the purchase fails; set to
 * PaidStore, every call succeeds at once on the calling thread with one fixed purchase. The After
 * method resets it so a paid store never carries into the next test. The record test writes
 * purchase.json before start-up, so the app finds records already on disk.
 */
package jp.co.veltarix.davr;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

import jp.co.veltarix.dev.activity.PurchaseActivity;
import jp.co.veltarix.dev.vplug.FileAccess;
import jp.co.veltarix.dev.vplug.PurchaseInfoManager;
import jp.co.veltarix.dev.vplug.Vplug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J11 purchase, J12 receipt records. */
public class PurchaseTest extends AppTestBase {

    /** A store that answers paid: only tests hand it to the billing stand-in. */
    static class PaidStore extends BillingClient {
        /**
         * This single purchase, order GPA.1 for item1, backs both the billing flow and
         * queryPurchases.
         */
        private List<Purchase> purchases() {
            try {
                return Collections.singletonList(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"item1\",\"purchaseToken\":\"t1\"}"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Reports setup as finished at once, without connecting to anything.
            listener.onBillingSetupFinished(BillingResponse.OK);
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            try {
                // One SKU priced in yen; the purchase test expects the revenue event to read this
                // as 1200.0 JPY.
                listener.onSkuDetailsResponse(BillingResponse.OK, Collections.singletonList(new SkuDetails("{\"price\":\"￥1,200\"}")));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Hands the purchase straight to the client's listener field before returning OK.
            listener.onPurchasesUpdated(BillingResponse.OK, purchases());
            return BillingResponse.OK;
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return new Purchase.PurchasesResult(BillingResponse.OK, purchases());
        }

        @Override
        public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
            // Consumption always succeeds and echoes the token back.
            listener.onConsumeResponse(BillingResponse.OK, purchaseToken);
        }
    }

    @After
    public void unpaid() {
        // The field is static, so it has to be cleared after every test.
        BillingClient.store = null;
    }

    @Test
    public void unpaidBuyTellsUserAndRecordsNothing() {
        Vplug vplug = enter().vplug;
        vplug("store", "{\"action\":\"buy-item\",\"id\":\"item1\",\"rl\":\"reload\"}");
        // Without a paid store, the app returns to MainActivity and shows the account error.
        assertTrue(device.top() instanceof MainActivity);
        assertEquals("決済処理に失敗しました/Googleアカウントが確認できませんでした。Googleアカウントの状態をご確認ください。", dialogText());
        assertEquals(0, vplug.purchase.getCount());
        assertTrue(backend.receipts.isEmpty());
    }

    @Test
    public void paidBuyRecordsSendsClosesAndMovesPage() {
        BillingClient.store = new PaidStore();
        Vplug vplug = enter().vplug;
        vplug("store", "{\"action\":\"buy-item\",\"id\":\"item1\",\"rl\":\"http://localhost:18080/index?bought\"}");
        // A paid purchase sends one receipt with the order id and product id, marks local record 1
        // as closed, and loads the rl URL.
        assertFalse(device.top() instanceof PurchaseActivity);
        assertEquals(1, backend.receipts.size());
        assertEquals("GPA.1", backend.receipts.get(0).get("receipt_id").getAsString());
        assertEquals("item1", backend.receipts.get(0).get("identifier").getAsString());
        assertEquals("close", vplug.purchase.getPurchaseInfoByClientReceiptId("1").getValue("status"));
        assertEquals("http://localhost:18080/index?bought", web().getLastLoadedUrl());
        assertEquals("event purchase revenue 1200.0 JPY", ShadowLog.getLogsForTag("Adjust").get(0).msg);

        // When rl is reload, the app reloads the web view instead of loading a URL; each buy sends
        // another receipt.
        vplug("store", "{\"action\":\"buy-item\",\"id\":\"item1\",\"rl\":\"reload\"}");
        assertEquals(2, backend.receipts.size());
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    public void openRecordsSentAtStartAndRemovedByIdOrAll() {
        // Record 1 has an empty status and is sent at start-up; record 2 is already closed and is
        // not sent.
        new FileAccess(RuntimeEnvironment.getApplication(), "purchase.json").saveText(
                "[{\"client_receipt_id\":\"1\",\"receipt_id\":\"open\",\"status\":\"\"},"
                        + "{\"client_receipt_id\":\"2\",\"receipt_id\":\"closed\",\"status\":\"close\"}]");
        Vplug vplug = enter().vplug;
        assertEquals(1, backend.receipts.size());
        assertEquals("open", backend.receipts.get(0).get("receipt_id").getAsString());

        // Removing id 1 rewrites the file with only record 2, as a new manager reading it back
        // shows.
        vplug("remove", "{\"action\":\"purchase\",\"id\":\"1\"}");
        PurchaseInfoManager saved = new PurchaseInfoManager(RuntimeEnvironment.getApplication(), "purchase.json", vplug);
        assertEquals(1, saved.getCount());
        assertEquals("closed", saved.getPurchaseInfoByClientReceiptId("2").getValue("receipt_id"));
        vplug.addPurchase("next", "item", "receipt", "open");
        // Client receipt ids keep counting up after a removal: the next record gets 3, not the
        // freed 1.
        assertEquals("next", vplug.purchase.getPurchaseInfoByClientReceiptId("3").getValue("receipt_id"));

        // An id of all empties the list, so one record added afterwards leaves a count of one on
        // disk.
        vplug("remove", "{\"action\":\"purchase\",\"id\":\"all\"}");
        vplug.addPurchase("after", "item", "receipt", "open");
        assertEquals(1, new PurchaseInfoManager(RuntimeEnvironment.getApplication(), "purchase.json", vplug).getCount());

        // The action all also deletes the turnon file and clears the guid.
        vplug("remove", "{\"action\":\"all\"}");
        assertFalse(vplug.hasTurnonFile());
        assertEquals("", vplug.getGuid());
    }
}

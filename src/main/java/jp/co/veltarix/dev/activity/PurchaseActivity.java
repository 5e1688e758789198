/*
 * Runs a single in-app product purchase through the Play Billing client. onCreate reads the
 * product id into the static pid, then connects the client; once setup succeeds, it queries that
 * id's details and launches the billing flow. Purchase results arrive on the client's listener.
 * Success consumes the matching purchases, reports the order and price, and finishes the activity.
 * Cancellation and an already-owned item show an alert and finish, while other failures call
 * afterFailed to open the configured main activity with a redirect extra.
 */
package jp.co.veltarix.dev.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchasesResult;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import jp.co.veltarix.dev.R;
import jp.co.veltarix.dev.Vest;
import jp.co.veltarix.dev.VestGlobal;
import jp.co.veltarix.dev.utils.AdjustManager;
import jp.co.veltarix.dev.vplug.App;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity {
    /**
     * Set in onCreate and read by the setup listener when it builds the query; null when the
     * intent carries no extras, and reset to null in onDestroy.
     */
    public static String pid;
    /**
     * Latest created instance, used as the context for building the client, launching the flow and
     * starting the redirect intent.
     */
    public static PurchaseActivity activity;

    /**
     * Empty until the product details arrive, then holds the price with the yen sign and commas
     * removed. For example, "￥1,200" becomes "1200", which the consume callback parses to 1200.
     */
    private String price;
    private BillingClient mBillingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            // requireNonNull throws when there are no extras, and the catch turns that into a null
            // pid.
            pid = Objects.requireNonNull(intent.getExtras()).getString("pid");
        } catch (Exception e) {
            pid = null;
        }
        // Must be assigned before initInAppBillingService, which passes it to the client builder.
        activity = this;
        initInAppBillingService();
    }

    public void initInAppBillingService() {
        price = "";
        mBillingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                // Each purchase is handed to consumeItem, which completes the report and finishes
                // the activity.
                if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                    App.Log.d("onPurchasesUpdated", "課金 終了");
                    for (Purchase purchase : purchases) {
                        consumeItem(purchase);
                    }
                } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                    App.Log.d(VestGlobal.VEST_LOG_TAG.name(), "すでに商品を所有しています" + responseCode);
                    // Consumption runs asynchronously in the background while the activity
                    // finishes at once, and the user is asked to buy again.
                    consumeAlreadyOwnedItems();
                    Vest.getAlert().show("すでに商品を所有しています。再度購入をお試しください。", "課金処理キャンセル");
                    finish();
                } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                    // Handle an error caused by a user cancelling the purchase flow.
                    App.Log.d(VestGlobal.VEST_LOG_TAG.name(), "決済にキャンセルしました。");
                    Vest.getAlert().show("課金処理をキャンセルしました。", "課金処理キャンセル");
                    finish();
                } else {
                    // Handle any other error codes.
                    App.Log.d(VestGlobal.VEST_LOG_TAG.name(), "決済に失敗しました。:" + responseCode);
                    // Unlike the branches above, this path does not finish the activity.
                    afterFailed();
                }
            }
        }).build();

        // The connection is asynchronous, so the product query only starts from the setup
        // callback.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    productsWithProductIdentifiers(new String[]{PurchaseActivity.pid});
                } else {
                    // Handle the error.
                    App.Log.d("onBillingSetupFinished", "決済セットアップに失敗しました。" + billingResponseCode);
                    // BILLING_UNAVAILABLE gets the account-check message and every other setup
                    // error gets the generic one; both then finish.
                    if (billingResponseCode != BillingClient.BillingResponse.BILLING_UNAVAILABLE)
                        Vest.getAlert().show("決済処理に失敗しました。", "決済処理に失敗しました");
                    else
                        Vest.getAlert().show("Googleアカウントが確認できませんでした。Googleアカウントの状態をご確認ください。", "決済処理に失敗しました");
                    finish();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                App.Log.d(VestGlobal.VEST_LOG_TAG.name(), "決済クライアント接続失敗");
                // No reconnect is attempted; the disconnect goes straight to the failure redirect.
                afterFailed();
            }

            private void productsWithProductIdentifiers(String[] productIdentifiers) {
                List<String> skuList = new ArrayList<>(Arrays.asList(productIdentifiers));
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList)
                        .setType(BillingClient.SkuType.INAPP).build();
                mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        // Only the first returned detail is used to build the flow and to read the
                        // price.
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .build();

                        // Strip the full-width yen sign and thousands separators from the price.
                        price = skuDetailsList.get(0).getPrice().replaceAll("￥", "").replaceAll(",", "");
                        int responseCodePurchase = mBillingClient.launchBillingFlow(activity, flowParams);

                        // A response code of `0` indicates a successful launch.
                        if (responseCodePurchase == 0 && skuDetailsList.size() > 0) {
                        } else {
                            App.Log.d("productsWithProductIdentifiers", "プロダクト情報取得に失敗");
                        }
                    }
                });
            }
        });
    }

    /**
     * Does not consume the given purchase object directly. It re-reads the owned INAPP purchases
     * and consumes every one with the same SKU, so each consume callback reports separately.
     */
    public void consumeItem(final Purchase purchase) {
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int billingResponseCode, String purchaseToken) {
                // Runs on every consume callback whatever its response code. Any exception, such
                // as a NumberFormatException from an empty price, is logged and sent to
                // afterFailed instead of finishing.
                try {
                    sendVest(purchase.getOriginalJson());
                    AdjustManager.sendPrchaseEvent(Integer.valueOf(price));
                    finish();
                } catch (Exception e) {
                    App.Log.d(VestGlobal.VEST_LOG_TAG.name(), "課金後、VEST送信エラー：" + e.getMessage());
                    afterFailed();
                }
            }

            // Reads productId and orderId from the purchase JSON and Base64-encodes the whole JSON
            // with DEFAULT flags, which wrap the output in line breaks. It then passes all three
            // to App.vplug.finishPurchase. A JSON error is only logged, so the caller still sends
            // the price event.
            private void sendVest(String purchaseStr) {
                String productId;
                try {
                    JSONObject jsonObject = new JSONObject(purchaseStr);
                    productId = jsonObject.getString("productId");
                    String orderId = jsonObject.getString("orderId");
                    byte[] bid = purchaseStr.getBytes();
                    String base64str = Base64.encodeToString(bid, Base64.DEFAULT);
                    App.vplug.finishPurchase(orderId, productId, base64str);
                } catch (JSONException e) {
                    App.Log.d("sendVest", "Purchase info recording failed: " + e.getMessage());
                }
            }

        };

        PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchaseList = purchasesResult.getPurchasesList();

        // compareTo returning 0 means equal SKU strings. If no owned purchase matches, nothing is
        // consumed and the activity stays open.
        for (Purchase p : purchaseList) {
            if (p.getSku().compareTo(purchase.getSku()) == 0) {
                mBillingClient.consumeAsync(p.getPurchaseToken(), listener);
            }
        }
    }

    /**
     * Consumes every purchase token returned by the INAPP purchase history, ignoring each consume
     * result through an empty listener.
     */
    private void consumeAlreadyOwnedItems() {
        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String purchaseToken) {
            }
        };
        PurchaseHistoryResponseListener listener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                for (Purchase p : purchasesList) {
                    mBillingClient.consumeAsync(p.getPurchaseToken(), consumeResponseListener);
                }
            }
        };
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, listener);
    }

    @Override
    public void onDestroy() {
        // Clearing pid keeps a later instance from reusing this product id, and endConnection
        // releases the billing client.
        PurchaseActivity.pid = null;
        mBillingClient.endConnection();
        super.onDestroy();
    }

    /**
     * Starts the activity named by the vest_main_activity resource with a redirect extra, passing
     * the intent through Vest.fixStartOldVersion. If the class is not found, the stack trace is
     * printed and nothing starts. This activity is not finished here.
     */
    public void afterFailed() {
        try {
            Intent intent = new Intent(
                    activity,
                    Class.forName(activity.getString(R.string.vest_main_activity))
            );
            Bundle b = new Bundle();
            b.putString("redirect", activity.getString(R.string.vest_purchased_redirect));
            intent.putExtras(b);
            activity.startActivity(Vest.fixStartOldVersion(intent));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

// Stand-in for the billing library (not served): answers unpaid.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int billingResponseCode);
    void onBillingServiceDisconnected();
}

// Stand-in for the billing library (not served): answers unpaid.
package com.android.billingclient.api;

public class BillingFlowParams {
    /**
     * A public field here; the library keeps this private.
     */
    public SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}

// Stand-in for the billing library (not served): answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    /**
     * Public fields here; the library exposes getSkusList and getSkuType instead.
     */
    public List<String> skus;
    public String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}

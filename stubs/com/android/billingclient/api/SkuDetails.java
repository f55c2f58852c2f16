// Stand-in for Google Play Billing, which is not served as a package: see BillingClient.
package com.android.billingclient.api;

/**
 * The details of one product, as querySkuDetailsAsync() returns them.
 */
public class SkuDetails {
    final String sku;

    /**
     * Holds only the SKU string, whereas the real class is built from a product's JSON string and
     * parses it.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }
}

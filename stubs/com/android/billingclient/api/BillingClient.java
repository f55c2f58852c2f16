/*
 * Stand-in for Google Play Billing, which is not served as a package. It lets the app's billing
 * code run, with only the members the app calls, and answers unpaid: it connects, finds no
 * purchases, returns one SkuDetails per asked sku, and a purchase flow ends with ITEM_UNAVAILABLE.
 * Only a test's own call to the setTest... methods sets purchases or another result. Every
 * callback comes later on the main thread, never inside the call.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static int setupResponseCode;
    private static List<Purchase> ownedPurchases;
    private static int flowResponseCode;
    private static List<Purchase> flowPurchases;

    static {
        resetTest();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is ignored; the real builder needs it to reach Play services.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests: back to answering unpaid.
     */
    public static void resetTest() {
        setupResponseCode = BillingResponseCode.OK;
        ownedPurchases = Collections.emptyList();
        flowResponseCode = BillingResponseCode.ITEM_UNAVAILABLE;
        flowPurchases = null;
    }

    /**
     * For tests: the result of every later connection.
     */
    public static void setTestSetupResponse(int responseCode) {
        setupResponseCode = responseCode;
    }

    /**
     * For tests: the purchases that queryPurchases() finds.
     */
    public static void setTestPurchases(List<Purchase> purchases) {
        ownedPurchases = purchases;
    }

    /**
     * For tests: how a purchase flow ends.
     */
    public static void setTestPurchaseFlowResult(int responseCode, List<Purchase> purchases) {
        flowResponseCode = responseCode;
        flowPurchases = purchases;
    }

    public void startConnection(final BillingClientStateListener listener) {
        final BillingResult result = new BillingResult(setupResponseCode);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = result.getResponseCode() == BillingResponseCode.OK;
                listener.onBillingSetupFinished(result);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * skuType is ignored and the answer is OK even before connecting, where the real method
     * reports a disconnected service.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(
                new BillingResult(BillingResponseCode.OK), new ArrayList<>(ownedPurchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) {
            details.add(new SkuDetails(sku));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    /**
     * No purchase screen appears; activity and params are ignored.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result = new BillingResult(flowResponseCode);
        final List<Purchase> purchases = flowPurchases;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onPurchasesUpdated(result, purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Every acknowledgement succeeds, whatever token params holds.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even without a listener or enablePendingPurchases(), both of which the real
         * builder demands, throwing otherwise.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}

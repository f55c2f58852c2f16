/*
 * Wraps a Play Billing client for one activity and reports purchase state through
 * BillingCallbacks. The constructor builds the client with this instance as its purchase listener
 * and connects at once; on a successful setup it calls onConnected and then runs a forced purchase
 * query. The public requests go through whenConnected, which runs them directly or reconnects
 * first. Results of both the purchase query and the purchase flow pass through processPurchases,
 * which checks signatures, starts acknowledgements and maps each purchase to a pending flag before
 * handing the map to the callbacks.
 */
package it.mm.android.relaxnoise.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import it.mm.android.relaxnoise.MainActivity;
import it.mm.android.relaxnoise.R;
import it.mm.android.relaxnoise.RelaxApplication;
import it.mm.android.relaxnoise.security.KeyProvider;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents the base for purchasing management using IAP.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final MainActivity activity;
    private final String publicKey;
    private final BillingCallbacks listener;

    /**
     * Set to null only by disconnect, and only when the client was ready; every later use checks
     * for null and logs instead of calling it.
     */
    private BillingClient billingClient;

    /**
     * True only after a setup result of OK and false after a service disconnect; whenConnected
     * reads it to decide whether to reconnect.
     */
    private boolean connected;
    /**
     * Stays -1 until the first setup result arrives, then holds the last setup code, whether OK or
     * not.
     */
    private int responseCode = -1;
    /**
     * True while an acknowledgement request is in flight; while it is set, processPurchases
     * records unacknowledged purchased items as not pending without checking their signature or
     * acknowledging them.
     */
    private boolean acknowledging = false;

    public BillingManager(MainActivity activity, BillingCallbacks listener) {
        this.activity = activity;
        this.listener = listener;

        // Purchase updates are delivered to this instance.
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(this);
        // Lets the client report purchases in the PENDING state, which processPurchases maps to
        // true.
        builder.enablePendingPurchases();
        billingClient = builder.build();

        // Start a connection to Google Billing as soon as the app starts,
        // so the app can check the current purchase status.
        connect(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
                // A forced query makes handleQueryResult always notify the listener, even when the
                // result matches the stored premium flag.
                queryPurchases(true);
            }
        });

        // Initialize the public key, needed for verifying transactions.
        publicKey = new KeyProvider().getPublicKey();
    }

    /**
     * Builds a map from purchase to pending flag: PURCHASED items map to false and PENDING items
     * to true. Purchases with a bad signature, or in any other state, are logged and left out, and
     * a null list gives an empty map. Example: one acknowledged purchased item and one pending
     * item give {first=false, second=true}.
     */
    private HashMap<Purchase, Boolean> processPurchases(
            List<Purchase> purchases) {
        // Maps each purchase to whether it is still pending.
        HashMap<Purchase, Boolean> purchsMap = new HashMap<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Check actual purchase status.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Unacknowledged purchases are verified and acknowledged.
                    if (!purchase.isAcknowledged() && !acknowledging) {
                        // Verify the signature of the purchase using the locally stored key.
                        boolean isValid = verifySignature(purchase.getOriginalJson(), purchase.getSignature());
                        if (!isValid) {
                            RelaxApplication.logEvent("billing_v3", "bad_signature_purchase: " + purchase.getSku());
                            RelaxApplication.logEvent("billing_v3", "bad_signature_order: " + purchase.getOrderId());
                            // Skipping here keeps the purchase out of the map, so callers see it
                            // as not owned.
                            continue;
                        }
                        // The purchase is recorded before the acknowledgement completes; the map
                        // is returned without waiting for the response, which arrives later on the
                        // listener.
                        purchsMap.put(purchase, false);
                        AcknowledgePurchaseParams.Builder aBuilder = AcknowledgePurchaseParams.newBuilder();
                        aBuilder.setPurchaseToken(purchase.getPurchaseToken());
                        AcknowledgePurchaseParams ack = aBuilder.build();
                        // Set before the request is sent, so further unacknowledged purchases in
                        // the same loop or a later call take the else branch until the response
                        // clears it.
                        acknowledging = true;
                        billingClient.acknowledgePurchase(
                                ack,
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            RelaxApplication.logEvent("billing_v3", "premium_upgrade_ack_ok");
                                        } else {
                                            RelaxApplication.logEvent("billing_v3", "premium_upgrade_ack_failed: " + billingResult.getResponseCode());
                                        }
                                        // Cleared for either outcome so a later call can
                                        // acknowledge again.
                                        acknowledging = false;
                                    }
                                }
                        );
                    } else {
                        purchsMap.put(purchase, false);
                    }
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    purchsMap.put(purchase, true);
                } else {
                    RelaxApplication.logEvent("billing_v3", "purchase_status_not_identified");
                }
            }
        } else {
            RelaxApplication.logEvent("billing_v3", "list_purchases_null");
        }
        return purchsMap;
    }

    /**
     * When not connected, r runs only if the new setup returns OK; on any other result r is
     * dropped and onError is called instead.
     */
    private void whenConnected(Runnable r) {
        if (connected) {
            r.run();
        } else {
            RelaxApplication.logEvent("billing_v3", "billing_connection_retry");
            connect(r);
        }
    }

    /**
     * On OK the purchases are processed; in the non-forced case the listener hears only of a
     * mismatch between the stored premium flag and whether the map is empty. Example: stored flag
     * false and one entry in the map notifies; stored flag true and one entry does not. The size
     * counts every entry, pending ones and any product included.
     */
    private void handleQueryResult(final Purchase.PurchasesResult purchases, boolean force) {
        if (billingClient == null) {
            RelaxApplication.logEvent("billing_v3", "billing_client_null_query_purchases_finished");
            return;
        }
        if (purchases.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            HashMap<Purchase, Boolean> result = processPurchases(purchases.getPurchasesList());

            if (force) {
                // The listener is always notified on a forced query.
                listener.onPurchasesQueried(result, true);
            } else {
                // Only notifies when the stored status does not match the purchases found.
                if ((!MainActivity.preferences.isPremium() && result.size() > 0) ||
                        (MainActivity.preferences.isPremium() && result.size() == 0)) {
                    listener.onPurchasesQueried(result, false);
                }
                // Else - no operation needed.
            }
        } else {
            // Any non-OK query code is passed to onError as it is.
            RelaxApplication.logEvent("billing_v3", "query_purchases_error: " + purchases.getResponseCode());
            listener.onError(purchases.getResponseCode());
        }
    }

    /**
     * Starts an asynchronous setup; r may be null, and it runs on the setup callback only when the
     * result is OK.
     */
    private void connect(final Runnable r) {
        if (billingClient != null) {
            billingClient.startConnection(
                    new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // The billing client is ready. You can now query purchases here.
                                connected = true;
                                if (r != null) {
                                    r.run();
                                }
                            } else {
                                RelaxApplication.logEvent("billing_v3", "billing_connection_error: " + billingResult.getResponseCode());
                                listener.onError(billingResult.getResponseCode());
                            }
                            // Stores the last response code.
                            responseCode = billingResult.getResponseCode();
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                            // With the flag cleared, the next whenConnected call reconnects before
                            // running its request.
                            connected = false;
                        }
                    }
            );
        } else {
            RelaxApplication.logEvent("billing_v3", "billing_client_null_start_connection");
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifySignature(String signedData, String signature) {
        // An IOException from parsing the key gives false, and so does an empty key, data string
        // or signature in verifyPurchase.
        try {
            return SignatureVerifier.verifyPurchase(publicKey, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Called with the results of a purchase flow.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Even if responseCode is OK, at least one of the purchases might be failed or pending.
            HashMap<Purchase, Boolean> result = processPurchases(purchases);
            // A null purchase list still reaches the listener, as an empty map.
            listener.onPurchasesUpdated(result);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A user cancel only shows a message; the callbacks are not called.
            RelaxApplication.logEvent("billing_v3", "purchases_updated_error: " + billingResult.getResponseCode());
            activity.showMessage(
                    null,
                    activity.getText(R.string.label_upgrade_canceled).toString()
            );
        } else {
            RelaxApplication.logEvent("billing_v3", "purchases_updated_error: " + billingResult.getResponseCode());
            activity.showMessage(
                    null,
                    activity.getText(R.string.label_upgrade_not_available).toString()
            );
        }
    }

    /**
     * A client that is not yet ready is left open and non-null; once it is nulled, connect only
     * logs, so this manager cannot connect again.
     */
    public void disconnect() {
        if (billingClient != null) {
            if (billingClient.isReady()) {
                billingClient.endConnection();
                billingClient = null;
            }
        }
    }

    /**
     * Returns -1 until the first setup result arrives.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The outcome of the flow arrives later through onPurchasesUpdated, not through this call.
     */
    public void launchPurchaseFlow(final SkuDetails skuDetails) {
        whenConnected(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(skuDetails);
                BillingFlowParams purchaseParams = builder.build();
                if (billingClient != null) {
                    billingClient.launchBillingFlow(activity, purchaseParams);
                } else {
                    RelaxApplication.logEvent("billing_v3", "billing_client_null_launch_billing_flow");
                }
            }
        });
    }

    /**
     * Uses the client's synchronous INAPP purchase query and handles the result inside the same
     * runnable.
     */
    public void queryPurchases(final boolean force) {
        whenConnected(new Runnable() {
            @Override
            public void run() {
                if (billingClient != null) {
                    // Query for existing in-app products that have been purchased.
                    final Purchase.PurchasesResult purchasesResult =
                            billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    handleQueryResult(purchasesResult, force);
                } else {
                    RelaxApplication.logEvent("billing_v3", "billing_client_null_query_purchases");
                }
            }
        });
    }

    /**
     * The response is forwarded unchanged to skuListener; if the client is null, skuListener is
     * never called.
     */
    public void querySkuDetails(final String skuType, final List<String> skuList, final SkuDetailsResponseListener skuListener) {
        whenConnected(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList);
                params.setType(skuType);

                if (billingClient != null) {
                    billingClient.querySkuDetailsAsync(
                            params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    skuListener.onSkuDetailsResponse(billingResult, skuDetailsList);
                                }
                            }
                    );
                } else {
                    RelaxApplication.logEvent("billing_v3", "billing_client_null_query_sku");
                }
            }
        });
    }

    /**
     * Each map passed here holds purchase to pending flag, as built by processPurchases.
     */
    public interface BillingCallbacks {
        void onPurchasesQueried(HashMap<Purchase, Boolean> purchases, boolean force);

        void onPurchasesUpdated(HashMap<Purchase, Boolean> purchases);

        void onError(int responseCode);

        void onConnected();
    }
}

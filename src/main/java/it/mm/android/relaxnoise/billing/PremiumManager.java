/*
 * Turns billing callbacks into a premium or base user state. PurchaseListener receives maps of
 * purchase to pending flag from BillingManager and calls setPremiumUser or setBaseUser. Each of
 * those updates the in-memory flag, the activity's features and content, and the stored preference
 * together. The stored preference, not the in-memory flag, decides what happens on errors and
 * whether a success message is shown. In purchase results only the product id
 * "it.mm.android.relaxnoise.premium" counts toward premium.
 */
package it.mm.android.relaxnoise.billing;

import com.android.billingclient.api.Purchase;

import it.mm.android.relaxnoise.MainActivity;
import it.mm.android.relaxnoise.R;
import it.mm.android.relaxnoise.RelaxApplication;

import java.util.HashMap;

/**
 * This class represents the entry point for checking if a user is premium or base.
 * To make it possible, it provides a listener for {@link BillingManager}.
 */
public class PremiumManager {
    private final MainActivity activity;
    private final PurchaseListener listener;
    /**
     * False until a listener callback sets it; isPremium reads this flag, while the preference
     * keeps the state across runs.
     */
    private boolean premium;

    public PremiumManager(MainActivity activity) {
        listener = new PurchaseListener();
        this.activity = activity;
    }

    /**
     * Locks the features, shows the base content and then stores false, so the activity and the
     * preference agree.
     */
    private void setBaseUser() {
        RelaxApplication.logEvent("user_status", "base_user");
        premium = false;
        activity.lockPremiumFeatures();
        activity.showBaseUserContent();
        MainActivity.preferences.setPremium(false);
    }

    private void setPremiumUser() {
        RelaxApplication.logEvent("user_status", "premium_user");
        premium = true;
        activity.unlockPremiumFeatures();
        activity.showPremiumUserContent();
        MainActivity.preferences.setPremium(true);
    }

    public PurchaseListener getListener() {
        return listener;
    }

    public boolean isPremium() {
        return premium;
    }

    public class PurchaseListener implements BillingManager.BillingCallbacks {
        /**
         * Private, so instances come only from PremiumManager through getListener.
         */
        private PurchaseListener() {
        }

        @Override
        public void onError(int responseCode) {
            // The stored preference decides the outcome, so an error keeps a stored premium user
            // premium; only a base user sees the billing error.
            if (!MainActivity.preferences.isPremium()) {
                RelaxApplication.logEvent("user_status", "base_user_after_billing_error");
                // User is base and still base after errors.
                setBaseUser();
                activity.showBillingError(responseCode);
            } else {
                RelaxApplication.logEvent("user_status", "premium_user_after_billing_error");
                // User is premium and still premium after errors.
                setPremiumUser();
            }
        }

        @Override
        public void onConnected() {
            activity.onBillingConnected();
        }

        @Override
        public void onPurchasesUpdated(HashMap<Purchase, Boolean> purchases) {
            // Other products are ignored; a pending premium purchase only shows a message and
            // changes no state.
            for (Purchase purchase : purchases.keySet()) {
                // Handle purchased products.
                if ("it.mm.android.relaxnoise.premium".equals(purchase.getSku())) {
                    Boolean isPending = purchases.get(purchase);
                    // A null flag counts as not pending and leads to success.
                    if (isPending != null && isPending) {
                        RelaxApplication.logEvent("billing_v3", "premium_upgrade_pending");
                        activity.showMessage(
                                null,
                                activity.getText(R.string.label_upgrade_pending).toString()
                        );
                    } else {
                        RelaxApplication.logEvent("billing_v3", "premium_upgrade_success");
                        activity.showMessage(
                                null,
                                activity.getText(R.string.label_premium_ok).toString()
                        );
                        setPremiumUser();
                    }
                }
            }
        }

        @Override
        public void onPurchasesQueried(HashMap<Purchase, Boolean> purchases, boolean force) {
            // Check if the purchased product is the right one and is not pending.
            if (purchases.isEmpty()) {
                setBaseUser();
            } else {
                boolean premium = false;
                for (Purchase purchase : purchases.keySet()) {
                    if ("it.mm.android.relaxnoise.premium".equals(purchase.getSku())) {
                        Boolean isPending = purchases.get(purchase);
                        // As in onPurchasesUpdated, a null flag counts as a completed purchase.
                        if (isPending == null || !isPending) {
                            premium = true;
                        } else {
                            RelaxApplication.logEvent("billing_v3", "premium_upgrade_still_pending");
                        }
                    }
                }
                if (premium) {
                    // The success message appears only when the stored flag moves from base to
                    // premium.
                    if (!MainActivity.preferences.isPremium()) {
                        RelaxApplication.logEvent("billing_v3", "premium_upgrade_success_out_app");
                        activity.showMessage(
                                null,
                                activity.getText(R.string.label_premium_ok).toString()
                        );
                    }
                    setPremiumUser();
                } else if (force) {
                    // On a forced check the user is set to base when no completed premium purchase is found.
                    setBaseUser();
                }
            }
        }
    }
}

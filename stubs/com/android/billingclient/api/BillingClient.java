/*
 * Stand-in (stubs/) for the Play Billing Library's BillingClient (SkuDetails form), with only the
 * members GooglePayPlugin calls. It talks to PlayStore, the store stand-in, and runs every listener
 * on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here, and build() checks neither it nor a null listener; the real
         * builder throws if pending purchases were not enabled or no listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean isReady = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * This is always ready, answers OK, and never calls onBillingServiceDisconnected; the real
     * client connects to the Play service asynchronously and can report failure.
     */
    public void startConnection(final BillingClientStateListener listener) {
        isReady = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final BillingResult result = connectionResult();
        final List<Purchase> purchases = isReady ? PlayStore.ownedPurchases() : Collections.<Purchase>emptyList();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult result = connectionResult();
        final List<SkuDetails> found = isReady ? PlayStore.findProducts(params.skusList) : null;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result, found);
            }
        });
    }

    /**
     * The flow's outcome reaches the PurchasesUpdatedListener: USER_CANCELED unless the store was
     * told that this purchase is paid.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!isReady) {
            return connectionResult();
        }
        // The activity is ignored and no purchase screen is shown; the outcome comes from
        // PlayStore alone.
        post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase;
                try {
                    purchase = PlayStore.buy(params);
                } catch (Exception e) {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, e.toString()), null);
                    return;
                }
                if (purchase == null) {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "user canceled"), null);
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        BillingResult result = connectionResult();
        if (isReady && !PlayStore.consume(params.purchaseToken)) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
        }
        final BillingResult consumeResult = result;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(consumeResult, params.purchaseToken);
            }
        });
    }

    private BillingResult connectionResult() {
        return isReady ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "service not connected");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

/*
 * Connects to Google Play billing, loads product details, launches purchases and consumes them,
 * reporting every step to Lua through GooglePayBridge. playStoreInit must run first.
 * querySkuDetails fills skuDetailsMap, which makePurchase needs. Bought purchases, whether new
 * ones from onPurchasesUpdated or owned ones found after connecting, stay in purchaseMap until
 * consumePurchase removes them after the store confirms. Both maps are ConcurrentHashMaps because
 * billing listeners write them while bridge calls read them. Only launchBillingFlow is moved to
 * the UI thread, because it needs the activity.
 */
package com.jalrilix.googlepay;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jalrilix.common.Cocos2dxActivityUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play billing of in-app products for GooglePayBridge. Every result goes back to Lua through
 * the bridge's callLua* methods; a purchase reaches Lua as
 * {"orderId","uid","sku","purchaseToken","signature","originalJson"}, where orderId and uid are the
 * ones given to makePurchase.
 */
public class GooglePayPlugin implements PurchasesUpdatedListener {
    private static final String TAG = "GooglePayPlugin";
    private final Activity activity;
    private final BillingClient billingClient;
    // Products found by querySkuDetails and bought purchases not yet consumed, both by sku.
    private final Map<String, SkuDetails> skuDetailsMap = new ConcurrentHashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new ConcurrentHashMap<String, Purchase>();

    public GooglePayPlugin(Activity activity) {
        this.activity = activity;
        // The plugin itself is the purchase listener, so every purchase result comes to
        // onPurchasesUpdated. Pending purchases are allowed here, but only the PURCHASED state
        // reaches Lua below.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Reports "true" or "false" to the setup callback; once connected, each owned purchase that is
     * not consumed yet goes to the delivery callback.
     */
    public void playStoreInit() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                boolean isOk = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                Log.d(TAG, "onBillingSetupFinished, code=" + billingResult.getResponseCode());
                // Lua hears the setup result before any restored purchases are delivered.
                GooglePayBridge.callLuaSetupCompleteCallbackMethod(isOk);
                if (isOk) {
                    // Owned purchases are checked only after a successful setup, so purchases left
                    // unconsumed earlier reach Lua again.
                    queryOwnedPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; no reconnect is attempted here.
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    private void queryOwnedPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "queryOwnedPurchases, " + errorInfo(billingResult));
                    return;
                }
                for (Purchase purchase : purchases) {
                    // Purchases in any state other than PURCHASED, such as pending ones, are
                    // skipped.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // These go to the delivery callback rather than purchase-complete, which
                        // lets Lua tell restored purchases from new ones.
                        GooglePayBridge.callLuaDeliveryMethod(keepPurchase(purchase));
                    }
                }
            }
        });
    }

    /**
     * Ids the store does not know are left out of the JSON array.
     */
    public void querySkuDetails(String[] skus) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(skus))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    GooglePayBridge.callLuaFailedCallbackMethod(errorInfo(billingResult));
                    return;
                }
                JSONArray products = new JSONArray();
                try {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // Entries are replaced per sku and entries from earlier queries stay, so
                        // makePurchase can use any product loaded so far.
                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                        products.put(new JSONObject(skuDetails.getOriginalJson()));
                    }
                } catch (JSONException e) {
                    GooglePayBridge.callLuaFailedCallbackMethod(e.getMessage());
                    return;
                }
                // Lua gets the store's own JSON objects in one array, for example [{...},{...}]
                // for two known ids.
                GooglePayBridge.callLuaLoadProductCompleteCallbackMethod(products.toString());
            }
        });
    }

    /**
     * The sku must have been loaded by querySkuDetails. uid goes to the store as the obfuscated
     * account id and orderId as the obfuscated profile id; the result arrives in
     * onPurchasesUpdated.
     */
    public void makePurchase(String sku, String orderId, String uid) {
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        // Fails at once, without contacting the store, when the sku was never loaded.
        if (skuDetails == null) {
            GooglePayBridge.callLuaFailedCallbackMethod("unknown sku: " + sku);
            return;
        }
        final BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(uid)
                .setObfuscatedProfileId(orderId)
                .build();
        Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
                // Only a failure to open the flow is reported here; the purchase outcome arrives
                // later in onPurchasesUpdated.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    GooglePayBridge.callLuaFailedCallbackMethod(errorInfo(billingResult));
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated, code=" + code);
        // An OK code with a null list falls through to the final else branch and reaches Lua as a
        // failure, for example "code=0, ..." when OK is 0.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    GooglePayBridge.callLuaPurchaseCompleteCallbackMethod(keepPurchase(purchase));
                }
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Lua gets the plain string "canceled", not a code.
            GooglePayBridge.callLuaFailedCallbackMethod("canceled");
        } else {
            GooglePayBridge.callLuaFailedCallbackMethod(errorInfo(billingResult));
        }
    }

    /**
     * Consumes the kept purchase of this sku, so that it can be bought again.
     */
    public void consumePurchase(final String sku) {
        // Only purchases kept by keepPurchase can be consumed; a second consume of the same sku
        // fails with "no purchase of sku".
        final Purchase purchase = purchaseMap.get(sku);
        if (purchase == null) {
            GooglePayBridge.callLuaFailedCallbackMethod("no purchase of sku: " + sku);
            return;
        }
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Removed only on success, so after a failure the same sku can be consumed
                    // again.
                    purchaseMap.remove(sku);
                    // The JSON is built from the Purchase kept before the call, so it has the same
                    // fields Lua saw when the purchase was delivered.
                    GooglePayBridge.callLuaConsumeCompleteCallbackMethod(toJson(purchase));
                } else {
                    GooglePayBridge.callLuaFailedCallbackMethod(errorInfo(billingResult));
                }
            }
        });
    }

    private String keepPurchase(Purchase purchase) {
        // The same Purchase is stored under every sku it holds, and a later purchase of a sku
        // replaces the earlier one.
        for (String sku : purchase.getSkus()) {
            purchaseMap.put(sku, purchase);
        }
        return toJson(purchase);
    }

    private static String toJson(Purchase purchase) {
        JSONObject json = new JSONObject();
        try {
            // These read back the values makePurchase passed to the store, so Lua can match the
            // purchase with its own order and user.
            json.put("orderId", purchase.getAccountIdentifiers().getObfuscatedProfileId());
            json.put("uid", purchase.getAccountIdentifiers().getObfuscatedAccountId());
            // Only the first sku is reported, even when the purchase holds several.
            json.put("sku", purchase.getSkus().get(0));
            json.put("purchaseToken", purchase.getPurchaseToken());
            json.put("signature", purchase.getSignature());
            json.put("originalJson", purchase.getOriginalJson());
        } catch (JSONException e) {
            // The fields put before the exception stay, and the partial JSON is still returned.
            Log.e(TAG, e.getMessage(), e);
        }
        return json.toString();
    }

    private static String errorInfo(BillingResult billingResult) {
        // Gives "code=<response code>, <debug message>", for example "code=6, " when the debug
        // message is empty.
        return "code=" + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage();
    }
}

/*
 * Stand-in (stubs/) for the Play Store's side of billing, which BillingClient talks to. It knows no
 * products and owns nothing until a test's own call adds a product (its details JSON) or pays the
 * next purchase: a purchase flow is unpaid unless payNextPurchase() was called before it. A paid
 * purchase is owned until it is consumed.
 */
package com.android.billingclient.api;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStore {
    private static final Map<String, SkuDetails> products = new LinkedHashMap<String, SkuDetails>();
    // Owned purchases by purchase token.
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    private static boolean nextPurchasePaid = false;

    public static synchronized void addProduct(String skuDetailsJson) throws JSONException {
        SkuDetails skuDetails = new SkuDetails(skuDetailsJson);
        products.put(skuDetails.getSku(), skuDetails);
    }

    public static synchronized void payNextPurchase() {
        nextPurchasePaid = true;
    }

    public static synchronized void reset() {
        products.clear();
        owned.clear();
        nextPurchasePaid = false;
    }

    static synchronized List<SkuDetails> findProducts(List<String> skus) {
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                found.add(products.get(sku));
            }
        }
        return found;
    }

    static synchronized List<Purchase> ownedPurchases() {
        return new ArrayList<Purchase>(owned.values());
    }

    /**
     * The purchase, owned from now on, or null when this flow is not paid.
     */
    static synchronized Purchase buy(BillingFlowParams params) throws JSONException, NoSuchAlgorithmException {
        if (!nextPurchasePaid) {
            return null;
        }
        // An unconsumed purchase of the same product does not block another paid purchase here,
        // while the real store refuses with ITEM_ALREADY_OWNED.
        nextPurchasePaid = false;
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject();
        json.put("orderId", "GPA." + UUID.randomUUID());
        json.put("productId", params.skuDetails.getSku());
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
        json.put("purchaseToken", token);
        json.put("obfuscatedAccountId", params.obfuscatedAccountId);
        json.put("obfuscatedProfileId", params.obfuscatedProfileId);
        String originalJson = json.toString();
        // No store key here: the signature is a digest of the JSON.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes());
        Purchase purchase = new Purchase(originalJson, Base64.getEncoder().encodeToString(digest));
        owned.put(token, purchase);
        return purchase;
    }

    static synchronized boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }
}

/* Stand-in (stubs/) for the Play Billing Library's Purchase, read from its JSON as the store wrote it. */
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    /**
     * Only PURCHASED is defined in this stub; the library's PurchaseState also has
     * UNSPECIFIED_STATE and PENDING.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static final class AccountIdentifiers {
        private final JSONObject json;

        AccountIdentifiers(JSONObject json) {
            this.json = json;
        }

        public String getObfuscatedAccountId() {
            return json.optString("obfuscatedAccountId", null);
        }

        public String getObfuscatedProfileId() {
            return json.optString("obfuscatedProfileId", null);
        }
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<String>();
        skus.add(json.optString("productId"));
        return skus;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getSignature() {
        return signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(json);
    }
}

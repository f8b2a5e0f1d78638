/* Stand-in (stubs/) for the Play Billing Library's listener of the same name. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

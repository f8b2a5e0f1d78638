/*
 * Exercises GooglePayBridge's static Lua entry points against the stub BillingClient and
 * PlayStore. setUp adds two products, builds an activity and gives each bridge callback its own
 * handle. Every result then lands on a known handle: success JSON on SETUP, PRODUCTS, PURCHASE,
 * DELIVERY or CONSUME, and error strings on FAILED. The calls must come in order: playStoreInit,
 * then loadProductList, then makePurchase and consumePurchase. A purchase is paid only when
 * PlayStore.payNextPurchase runs first.
 */
package com.jalrilix.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStore;
import com.jalrilix.common.LuaCalls;

import java.util.Arrays;

import org.cocos2dx.lua.IdTexasActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Google Play billing from Lua through GooglePayBridge, against the store stand-in, which answers
 * unpaid unless the test pays the next purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePayBridgeTest {
    /**
     * Distinct handles, so each assertion proves which callback a result went to.
     */
    private static final int FAILED = 601, SETUP = 602, PRODUCTS = 603, PURCHASE = 604, DELIVERY = 605, CONSUME = 606;
    private static final String GOLD_1 = "{\"productId\":\"gold_1\",\"type\":\"inapp\",\"price\":\"$0.99\"}";

    @Before
    public void setUp() throws Exception {
        // PlayStore keeps its state in statics, so products, owned purchases and the paid flag
        // would otherwise carry over from earlier tests.
        PlayStore.reset();
        PlayStore.addProduct(GOLD_1);
        PlayStore.addProduct("{\"productId\":\"gold_2\",\"type\":\"inapp\",\"price\":\"$1.99\"}");
        Robolectric.buildActivity(IdTexasActivity.class).setup();
        GooglePayBridge.setCallLuaFailedMethod(FAILED);
        GooglePayBridge.setSetupCompleteCallback(SETUP);
        GooglePayBridge.setLoadProductCompleteCallback(PRODUCTS);
        GooglePayBridge.setPurchaseCompleteCallback(PURCHASE);
        GooglePayBridge.setDelivery(DELIVERY);
        GooglePayBridge.setConsumeCompleteCallback(CONSUME);
    }

    /**
     * Init and wait for "true", load gold_1 (a purchase needs a loaded sku, as the gold_9 case
     * shows), mark the next flow paid, then buy. The result is the JSON passed to the PURCHASE
     * handle.
     */
    private JSONObject buyGold1() throws Exception {
        GooglePayBridge.playStoreInit();
        assertEquals("true", LuaCalls.awaitOne(SETUP));
        GooglePayBridge.loadProductList("gold_1");
        LuaCalls.awaitOne(PRODUCTS);
        // Must come before makePurchase: the stub runs PlayStore.buy in a runnable posted on the
        // main looper, and buy reads the flag then.
        PlayStore.payNextPurchase();
        GooglePayBridge.makePurchase("gold_1", "order-7", "uid-9");
        return new JSONObject(LuaCalls.awaitOne(PURCHASE));
    }

    @Test
    public void setupReportsTrueThenDeliversOwnedPurchases() throws Exception {
        String token = buyGold1().getString("purchaseToken");
        // A fresh purchase reaches PURCHASE only, not DELIVERY.
        assertTrue(LuaCalls.await(DELIVERY, 0).isEmpty());

        // A new activity and a second init query the owned purchases. The unconsumed gold_1
        // purchase is delivered, still carrying "order-7", the second argument given to
        // makePurchase.
        Robolectric.buildActivity(IdTexasActivity.class).setup();
        GooglePayBridge.playStoreInit();
        JSONObject delivered = new JSONObject(LuaCalls.awaitOne(DELIVERY));
        assertEquals(token, delivered.getString("purchaseToken"));
        assertEquals("order-7", delivered.getString("orderId"));
        GooglePayBridge.consumePurchase("gold_1");
        assertEquals(token, new JSONObject(LuaCalls.awaitOne(CONSUME)).getString("purchaseToken"));
    }

    @Test
    public void loadProductsLeavesUnknownIdsOutAndFailsWithoutConnection() throws Exception {
        GooglePayBridge.loadProductList("gold_1,gold_2");
        // Before playStoreInit the client is not ready. The failure string shows the response code
        // (-1, SERVICE_DISCONNECTED) and the debug message.
        assertEquals("code=-1, service not connected", LuaCalls.awaitOne(FAILED));

        GooglePayBridge.playStoreInit();
        LuaCalls.awaitOne(SETUP);
        // gold_9 is not in the store, so it is left out rather than failing the load; only
        // gold_1's details come back, equal to the JSON added in setUp.
        GooglePayBridge.loadProductList("gold_1,gold_9");
        JSONArray products = new JSONArray(LuaCalls.awaitOne(PRODUCTS));
        assertEquals(1, products.length());
        assertEquals(new JSONObject(GOLD_1).toString(), products.getJSONObject(0).toString());
    }

    @Test
    public void purchaseIsUnpaidUnlessPaidAndNeedsALoadedSku() throws Exception {
        GooglePayBridge.playStoreInit();
        LuaCalls.awaitOne(SETUP);
        GooglePayBridge.loadProductList("gold_1,gold_2");
        LuaCalls.awaitOne(PRODUCTS);
        // No payNextPurchase, so the stub reports USER_CANCELED, which reaches FAILED as
        // "canceled".
        GooglePayBridge.makePurchase("gold_2", "order-6", "uid-9");
        assertEquals("canceled", LuaCalls.awaitOne(FAILED));
        GooglePayBridge.makePurchase("gold_9", "order-8", "uid-9");
        // gold_9 was never loaded, so the bridge fails it itself. FAILED has now had both strings,
        // in order.
        assertEquals(Arrays.asList("canceled", "unknown sku: gold_9"), LuaCalls.await(FAILED, 2));

        JSONObject purchase = buyGold1();
        assertEquals("order-7", purchase.getString("orderId"));
        assertEquals("uid-9", purchase.getString("uid"));
        assertEquals("gold_1", purchase.getString("sku"));
        // The purchase JSON echoes the order id, uid and sku given to makePurchase, and its
        // originalJson holds the same token.
        assertEquals(purchase.getString("purchaseToken"), new JSONObject(purchase.getString("originalJson")).getString("purchaseToken"));
    }

    @Test
    public void consumeOnceOnlyWhatWasBought() throws Exception {
        String token = buyGold1().getString("purchaseToken");
        GooglePayBridge.consumePurchase("gold_1");
        assertEquals(token, new JSONObject(LuaCalls.awaitOne(CONSUME)).getString("purchaseToken"));
        // Consuming removes ownership, so a second consume of gold_1 fails, as does consuming
        // gold_2, which was never bought.
        GooglePayBridge.consumePurchase("gold_1");
        GooglePayBridge.consumePurchase("gold_2");
        assertEquals(Arrays.asList("no purchase of sku: gold_1", "no purchase of sku: gold_2"), LuaCalls.await(FAILED, 2));
    }
}

/*
 * Connects Lua to the Google Play billing object held by IdTexasActivity in both directions. Each
 * public entry point (store init, product query, purchase and consume) checks that the billing
 * object exists and hands the call to a background thread, so it returns at once. Results come
 * back through the package-private callLua methods. Each of them posts a string to one of six
 * stored Lua function handles on the GL thread, once the activity is resumed. Every handle has its
 * own setter and stays -1 until registered; while it is -1, the matching result is logged and
 * dropped.
 */
package com.jalrilix.googlepay;

import android.util.Log;

import com.jalrilix.common.Cocos2dxActivityUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.IdTexasActivity;

public class GooglePayBridge {

    private static final String TAG = "GooglePayBridge";


    /**
     * Lua handles, one per result kind; -1 means unregistered, and the matching callLua method
     * then skips the call.
     */
    private static int setupCompleteCallbackMethodId = -1;

    private static int loadProductCompleteCallbackMethodId = -1;

    private static int purchaseCompleteCallbackMethodId = -1;

    private static int deliveryMethodId = -1;

    private static int consumeCompleteCallbackMethodId = -1;

    private static int callLuaFailedMethod = -1;


    /**
     * All six setters follow this pattern: release the Lua function held before, then store the
     * new one unless it is -1, so passing -1 unregisters the callback.
     */
    public static void setCallLuaFailedMethod(int callback) {
        if (callLuaFailedMethod != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(callLuaFailedMethod);
            callLuaFailedMethod = -1;
        }

        if (callback != -1) {
            callLuaFailedMethod = callback;
        }
    }


    /**
     * This handle receives the string "true" or "false" from callLuaSetupCompleteCallbackMethod.
     */
    public static void setSetupCompleteCallback(int callback) {
        if (setupCompleteCallbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(setupCompleteCallbackMethodId);
            setupCompleteCallbackMethodId = -1;
        }

        if (callback != -1) {
            setupCompleteCallbackMethodId = callback;
        }
    }


    /**
     * This handle receives the product string given to callLuaLoadProductCompleteCallbackMethod.
     */
    public static void setLoadProductCompleteCallback(int callback) {
        if (loadProductCompleteCallbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(loadProductCompleteCallbackMethodId);
            loadProductCompleteCallbackMethodId = -1;
        }

        if (callback != -1) {
            loadProductCompleteCallbackMethodId = callback;
        }
    }


    /**
     * This handle receives the purchase result given to callLuaPurchaseCompleteCallbackMethod.
     */
    public static void setPurchaseCompleteCallback(int callback) {
        if (purchaseCompleteCallbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(purchaseCompleteCallbackMethodId);
            purchaseCompleteCallbackMethodId = -1;
        }

        if (callback != -1) {
            purchaseCompleteCallbackMethodId = callback;
        }
    }


    /**
     * Delivery has its own handle, separate from purchase completion, so Lua can register the two
     * independently.
     */
    public static void setDelivery(int callback) {
        if (deliveryMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(deliveryMethodId);
            deliveryMethodId = -1;
        }

        if (callback != -1) {
            deliveryMethodId = callback;
        }
    }


    /**
     * This handle receives the consume result given to callLuaConsumeCompleteCallbackMethod.
     */
    public static void setConsumeCompleteCallback(int callback) {
        if (consumeCompleteCallbackMethodId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(consumeCompleteCallbackMethodId);
            consumeCompleteCallbackMethodId = -1;
        }

        if (callback != -1) {
            consumeCompleteCallbackMethodId = callback;
        }
    }


    public static void playStoreInit() {
        Log.d(TAG, "playStoreInit");
        if (IdTexasActivity.getGooglePay() != null) {
            // Deferred with a delay argument of 50; getGooglePay is read again when the task runs
            // on the background thread.
            Cocos2dxActivityUtil.runOnBGThreadDelay(new Runnable() {
                @Override
                public void run() {
                    IdTexasActivity.getGooglePay().playStoreInit();
                }
            }, 50);
        }
    }


    public static void loadProductList(String productList) {
        Log.d(TAG, "loadProductList, productList:" + productList);
        if (IdTexasActivity.getGooglePay() != null) {
            // The split happens on the calling thread and does not trim, so "a, b" yields "a" and
            // " b", and an empty string yields one empty id.
            final String[] skus = productList.split(",");
            Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
                @Override
                public void run() {
                    IdTexasActivity.getGooglePay().querySkuDetails(skus);
                }
            });
        }
    }

    /**
     * 调用谷歌支付渠道
     *
     * @param uid 用户Id
     */
    public static void makePurchase(final String sku, final String orderId,final String uid) {
        Log.d(TAG, "makePurchase, sku:" + sku + " , orderId:"+orderId+"uid:"+uid);
        if (IdTexasActivity.getGooglePay() != null) {
            // sku, orderId and uid pass through unchanged, with the same delay argument of 50 that
            // playStoreInit uses.
            Cocos2dxActivityUtil.runOnBGThreadDelay(new Runnable() {
                @Override
                public void run() {
                    IdTexasActivity.getGooglePay().makePurchase(sku, orderId, uid);
                }
            }, 50);
        }
    }


    public static void consumePurchase(final String sku) {
        if (IdTexasActivity.getGooglePay() != null) {
            // Only the sku identifies what to consume; no order id or uid travels with it.
            Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
                @Override
                public void run() {
                    IdTexasActivity.getGooglePay().consumePurchase(sku);
                }
            });
        }
    }


    /**
     * The handle is checked on the calling thread but read again on the GL thread, so a setter
     * call in between changes which function runs; the same holds for the other callLua methods.
     */
    static void callLuaFailedCallbackMethod(final String info) {
        Log.d(TAG, "callLuaFailedCallbackMethod, info=" + info);
        if (callLuaFailedMethod != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callLuaFailedMethod, info);
                        }
                    });
                }
            });
        }
    }


    /**
     * The boolean reaches Lua as the string "true" or "false" through String.valueOf.
     */
    static void callLuaSetupCompleteCallbackMethod(final boolean isSupported) {
        Log.d(TAG, "callLuaSetupCompleteCallbackMethod, isSupported=" + isSupported);
        if (setupCompleteCallbackMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(setupCompleteCallbackMethodId, String.valueOf(isSupported));
                        }
                    });
                }
            });

        }
    }


    /**
     * products is forwarded unchanged; its format is set by the billing code that calls this
     * method.
     */
    static void callLuaLoadProductCompleteCallbackMethod(final String products) {
        Log.d(TAG, "callLuaLoadProductCompleteCallbackMethod, products=" + products);
        if (loadProductCompleteCallbackMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(loadProductCompleteCallbackMethodId, products);
                        }
                    });
                }
            });
        }
    }


    /**
     * result is forwarded unchanged to the purchase handle, after the activity is resumed, on the
     * GL thread.
     */
    static void callLuaPurchaseCompleteCallbackMethod(final String result) {
        Log.d(TAG, "callLuaPurchaseCompleteCallbackMethod, result=" + result);
        if (purchaseCompleteCallbackMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(purchaseCompleteCallbackMethodId, result);
                        }
                    });
                }
            });

        }
    }


    /**
     * The same result string could reach both the purchase and the delivery handles only if the
     * billing code calls both methods.
     */
    static void callLuaDeliveryMethod(final String result) {
        Log.d(TAG, "callLuaDeliveryMethod, result=" + result);
        if (deliveryMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(deliveryMethodId, result);
                        }
                    });
                }
            });

        }
    }


    /**
     * Does nothing beyond logging while the consume handle is -1, so a consume result that arrives
     * before registration is not replayed later.
     */
    static void callLuaConsumeCompleteCallbackMethod(final String result) {
        Log.d(TAG, "callLuaConsumeCompleteCallbackMethod, result=" + result);
        if (consumeCompleteCallbackMethodId != -1) {
            Cocos2dxActivityUtil.runOnResumed(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(consumeCompleteCallbackMethodId, result);
                        }
                    });
                }
            });
        }
    }


}

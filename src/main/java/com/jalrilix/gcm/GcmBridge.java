/*
 * Carries FCM registration requests from Lua to the messaging plugin and returns the resulting
 * token to Lua. startRegisterService hands the work to the plugin held by IdTexasActivity on a
 * background thread. The plugin later calls callGcmTokenResult, which sends a JSON string to the
 * Lua function whose handle setGcmTokenCallback stored. That handle is the only shared state, so
 * the callback should be registered before a result arrives.
 */
package com.jalrilix.gcm;

import android.util.Log;

import com.jalrilix.common.Cocos2dxActivityUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.IdTexasActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmBridge {

    private static final String TAG = GcmBridge.class.getSimpleName();

    // --- record token callback
    private static int gcmTokenCallbackId = -1;


    /**
     * Releases the Lua function kept from an earlier registration before storing the new handle,
     * so each re-registration frees the old reference; -1 marks that no callback is held.
     */
    public static void setGcmTokenCallback(int callback) {
        if (gcmTokenCallbackId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(gcmTokenCallbackId);
            gcmTokenCallbackId = -1;
        }
        gcmTokenCallbackId = callback;
    }


    public static void startRegisterService() {
        Log.d(TAG, "startRegisterService");
        Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
            @Override
            public void run() {
                // The plugin's token request completes asynchronously and reports back through
                // callGcmTokenResult, not through this call.
                IdTexasActivity.getGcmPlugin().startRegisterService();
            }
        });
    }


    /**
     * Passes the registration result to the Lua callback as JSON.
     */
    public static void callGcmTokenResult(final boolean isSucc, final String token) {
        // Delivery waits for the activity to be resumed, then moves to the GL thread with a delay
        // argument of 50, because the Lua state is driven from that thread.
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonobject = new JSONObject();
                        try {
                            // Example payload: {"success":true,"token":"abc"}; a null token makes
                            // put drop the key, leaving only success in the string.
                            jsonobject.put("success", isSucc);
                            jsonobject.put("token", token);
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(gcmTokenCallbackId, jsonobject.toString());
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }, 50);
            }
        });
    }
}

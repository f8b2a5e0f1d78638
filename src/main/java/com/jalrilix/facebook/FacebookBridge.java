/*
 * Receives Lua calls for Facebook login, logout, sharing and app requests and hands them to the
 * FacebookPlugin held by IdTexasActivity; the plugin's answers come back through the callLua*
 * methods. Each kind of answer has one Lua function handle in a static field. A callLua* method
 * reads that handle, clears it when asked to release, and passes it to callLua, which waits until
 * the activity is resumed and then calls Lua on the GL thread. Lua must set the callback before
 * starting the job, because an answer that arrives while the field is -1 is logged and dropped.
 */
package com.jalrilix.facebook;

import android.util.Log;

import com.jalrilix.common.Cocos2dxActivityUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.IdTexasActivity;

/**
 * Static entry points called from Lua for FacebookPlugin; results go back through the stored Lua
 * function references.
 */
public class FacebookBridge {

    private static final String TAG = FacebookBridge.class.getSimpleName();

    /**
     * Static, so the handles are shared across activity instances and survive an activity being
     * recreated.
     */
    private static int loginCallbackId = -1;

    private static int shareFeedCallbackId = -1;

    private static int requestIdCallbackId = -1;


    /**
     * Each setter releases the previously held Lua reference before replacing it; -1 means none
     * is held.
     */
    public static void setLoginCallback(int callback) {
        if (loginCallbackId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(loginCallbackId);
        }
        loginCallbackId = callback;
    }


    public static void setShareFeedCallback(int callback) {
        if (shareFeedCallbackId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(shareFeedCallbackId);
        }
        shareFeedCallbackId = callback;
    }


    /**
     * Starts a fresh login sequence: the retry count starts again and fbLogin runs on the UI
     * thread.
     */
    public static void login() {
        Log.d(TAG, "login");
        // The reset happens before the post, so the count is already zero when fbLogin runs on the
        // UI thread.
        IdTexasActivity.getFacebookPlugin().resetLoginCount();
        Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                IdTexasActivity.getFacebookPlugin().fbLogin();
            }
        });
    }


    public static void logout() {
        // Runs on the caller's thread, unlike login and shareFeed, which post to the UI thread.
        IdTexasActivity.getFacebookPlugin().fbLogout();
    }


    public static void shareFeed(final String url, final boolean isImage) {
        Log.d(TAG, "shareFeed, url:" + url + ", isImage:" + isImage);
        Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                IdTexasActivity.getFacebookPlugin().showShareDialog(url, isImage);
            }
        });
    }


    /**
     * The handle serves this one request: it is released after its result.
     */
    public static void getRequestId(int callback) {
        if (requestIdCallbackId != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(requestIdCallbackId);
        }
        requestIdCallbackId = callback;
        // The handle is stored before the request starts, so an answer that comes quickly still
        // finds it.
        IdTexasActivity.getFacebookPlugin().getRequestId();
    }


    public static void deleteRequestId(String requestId) {
        Log.d(TAG, "deleteRequestId, requestId:" + requestId);
        IdTexasActivity.getFacebookPlugin().deleteRequestId(requestId);
    }


    public static void callLuaLogin(String info, boolean release) {
        // The id is copied before the field is cleared, so the handle still reaches callLua.
        // Example: with 101 stored, callLuaLogin(info, true) sets the field to -1, and callLua
        // calls 101 and then releases it; a later setLoginCallback sees -1 and does not release
        // 101 a second time.
        int callbackId = loginCallbackId;
        if (release) {
            loginCallbackId = -1;
        }
        callLua(callbackId, info, release);
    }


    public static void callLuaShareFeed(String info, boolean release) {
        int callbackId = shareFeedCallbackId;
        if (release) {
            shareFeedCallbackId = -1;
        }
        // With release false, the handle stays stored and answers later results too.
        callLua(callbackId, info, release);
    }


    public static void callLuaGetRequestId(String info, boolean release) {
        int callbackId = requestIdCallbackId;
        if (release) {
            requestIdCallbackId = -1;
        }
        callLua(callbackId, info, release);
    }


    /**
     * Waits for runOnResumed, then calls Lua on the GL thread, which owns the Lua state; with
     * release true the handle is released after the call. Dropped when no callback is held.
     */
    private static void callLua(final int callbackId, final String info, final boolean release) {
        Log.d(TAG, "callLua, callbackId=" + callbackId + ", info=" + info);
        // No handle is stored, for example when Lua never set a callback or an earlier answer
        // already released it.
        if (callbackId == -1) {
            return;
        }
        // While paused, the call waits in the resumed queue; after onResume it is posted to the GL
        // thread.
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackId, info);
                        if (release) {
                            // The handle is released only after the call, so it is still valid
                            // while Lua runs.
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackId);
                        }
                    }
                });
            }
        });
    }
}

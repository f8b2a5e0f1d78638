/*
 * Stand-in (stubs/) for the Cocos2d-x engine's Lua bridge. There is no Lua VM here: each call is
 * written to the log under the tag "Cocos2dxLuaJavaBridge" with its handle and value.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "Cocos2dxLuaJavaBridge";

    public static void callLuaFunctionWithString(int luaFunctionId, String value) {
        // This only logs, while Cocos2d-x calls into Lua natively.
        Log.i(TAG, "call " + luaFunctionId + " " + value);
    }

    public static void releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "release " + luaFunctionId);
    }
}

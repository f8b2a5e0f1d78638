/*
 * Signs the user in with Google and reports the account's ID token and Google id to a Lua
 * callback. onCreate builds the shared sign-in client that loginGoogle and signOutGoogle use, so
 * it must run first. loginGoogle reuses a cached, unexpired account when one exists. Otherwise it
 * launches the sign-in screen, whose result returns through onActivityResult, which the host
 * activity has to forward. Both paths end in callbackLua, which sends either a JSON string or the
 * plain string "failed" to the Lua function stored by setLoginCallback.
 */
package com.jalrilix.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jalrilix.common.Cocos2dxActivityUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.IdTexasActivity;
import org.json.JSONObject;

public class GoogleLoginPlugin {

    private static final String TAG = GoogleLoginPlugin.class.getSimpleName();

    // --- google login ---
    private static final int RC_SIGN_IN = 2009011152;

    /**
     * Static, so the client built by one onCreate call serves the static login and sign-out
     * methods; it stays null until onCreate runs.
     */
    private static GoogleSignInClient mGoogleSignInClient;

    /**
     * Server client id given to requestIdToken; the ID token handed to Lua is issued for it.
     */
    private static String clientId = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";

    /**
     * Lua function handle read by callbackLua; -1 means none has been registered.
     */
    private static int loginResultCallback = -1;

    /**
     * Frees the previous Lua function before keeping the new handle; unlike the pay bridge
     * setters, a -1 argument is stored as it is.
     */
    public static void setLoginCallback(int callback) {
        Log.d(TAG, "setLoginCallback" + callback);
        if (loginResultCallback != -1) {
            Log.d(TAG, "release lua function" + loginResultCallback);
            Cocos2dxLuaJavaBridge.releaseLuaFunction(loginResultCallback);
            loginResultCallback = -1;
        }
        loginResultCallback = callback;
    }


    public GoogleLoginPlugin() {

    }


    public void onCreate(Activity activity) {
        // DEFAULT_SIGN_IN plus requestIdToken and requestEmail means a successful account carries
        // the ID token that callbackAccount forwards.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
    }


    public static void loginGoogle() {
        // A returning user skips the sign-in screen when the last signed-in account is found and
        // not expired; otherwise the interactive flow starts.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(IdTexasActivity.getContext().getApplicationContext());
        if (account != null && !account.isExpired()) {
            callbackAccount(account);
        } else { // 弹窗登录
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            if (signInIntent != null) {
                // The result arrives in the activity's onActivityResult with RC_SIGN_IN and must
                // be passed on to this plugin's onActivityResult.
                IdTexasActivity.getContext().startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        }
    }

    // activity on result 都会调用
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, msg=" + requestCode);

        // Every activity result is forwarded here, so other request codes are ignored.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            GoogleSignInAccount account;
            try {
                // getResult with ApiException.class turns a sign-in failure into an ApiException;
                // its status code is logged and Lua receives "failed".
                account = task.getResult(ApiException.class);
                callbackAccount(account);
            } catch (ApiException e) {
                Log.d(TAG, "onActivityResult, failed code=" + e.getStatusCode());
                callbackLua("failed");
            }
        }
    }


    /**
     * Example: ID token "t1" and id "42" give {"idToken":"t1","googleId":"42"}; a null value drops
     * its key, and any exception while building the JSON sends "failed" instead.
     */
    private static void callbackAccount(GoogleSignInAccount account) {
        String idToken = account.getIdToken();
        String id = account.getId();
        Log.d(TAG, "id=" + id);
        try {
            JSONObject jsono = new JSONObject();
            jsono.put("idToken", idToken);
            jsono.put("googleId", id);
            callbackLua(jsono.toString());
        } catch (Exception e) {
            Log.d(TAG, "callbackAccount, msg=" + e.getMessage());
            callbackLua("failed");
        }

    }


    /**
     * Waits for the resumed activity, then runs on the GL thread; the handle is read at that
     * moment, not when this method is called.
     */
    private static void callbackLua(final String info) {
        Cocos2dxActivityUtil.runOnResumed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "call lua function loginResultCallback" + loginResultCallback);
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(loginResultCallback, info);
                    }
                });
            }
        });
    }

    /**
     * The completion listener is tied to the activity and only logs, so nothing is reported to Lua
     * on sign-out.
     */
    public static void signOutGoogle() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(IdTexasActivity.getContext(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.d(TAG, "退出成功");
                    }
                });

    }

}

/*
 * Stand-in (stubs/) for the Facebook SDK's LoginManager. The login screen is started for a result;
 * its RESULT_OK extras access_token, user_id, expires (epoch ms) and graph_domain make the current
 * token, which logOut clears.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(CallbackManager.LOGIN_REQUEST_CODE, callback, new CallbackManager.ResultReader<LoginResult>() {
            @Override
            public LoginResult read(Intent data) {
                AccessToken accessToken = new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"),
                        new Date(data.getLongExtra("expires", 0)), data.getStringExtra("graph_domain"));
                AccessToken.setCurrentAccessToken(accessToken);
                return new LoginResult(accessToken);
            }

            @Override
            public FacebookException error(String message) {
                return new FacebookAuthorizationException(message);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // Only clears the token; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}

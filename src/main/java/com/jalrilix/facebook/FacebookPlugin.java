/*
 * Bridges the Facebook SDK to the Lua game layer: it handles login, link and photo sharing, and
 * reading and deleting app requests, and reports each outcome through FacebookBridge as a status
 * string or a JSON string. onCreate must run first, because it initializes the SDK and creates the
 * callbackManager that the login callback and every share dialog register on. The host activity
 * must pass its results to onActivityResult, or those callbacks never fire. A login goes from
 * fbLogin, or from the login callback's onSuccess, into fetchUserInfo. fetchUserInfo reports the
 * token to Lua, and when an exception is thrown it schedules a retry through reLogin's timer.
 * curLoginCount caps those retries.
 */
package com.jalrilix.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.jalrilix.common.Cocos2dxActivityUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lua.IdTexasActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookPlugin  {
    private static final String TAG = "FacebookPlugin";
    /**
     * Holds the single pending retry timer. reLogin replaces it, and cancelTimer, which
     * fetchUserInfo calls, cancels it and sets it to null.
     */
    private Timer loginTimer = null;
    /**
     * Counts the fetchUserInfo attempts that threw an exception. A successful fetch does not reset
     * it; only the constructor and resetLoginCount set it back to zero, so earlier failures count
     * against the cap until the caller resets it.
     */
    private int curLoginCount = 0;
    /**
     * Cap on user-info attempts. With 3, two fetches that throw without a Graph error each schedule
     * a retry and the third reports "failed" to Lua.
     */
    private int loginCount = 3;
    /**
     * Delay in milliseconds before a retry runs fbLogin: 5000 means five seconds.
     */
    private int loginTimeout = 5000;
    private CallbackManager callbackManager = null;
    /**
     * Saved into and restored from the activity's instance state. The login callback sets it back
     * to NONE on cancel, and on an error only when that error is a FacebookAuthorizationException.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    private final String PENDING_ACTION_BUNDLE_KEY = "com.jalrilix.idtexas:PendingAction";

    public FacebookPlugin() {
        curLoginCount = 0;
    }

    private enum PendingAction {
        NONE,
        LOGIN,
        INVITE,
        GET_REQUEST_ID,
        INVITABLE_FRIENDS,
        SHARE_FEED
    }

    /**
     * Must be called before any other method: callbackManager is null until this runs, and
     * onActivityResult and showShareDialog use it directly.
     */
    public void onCreate(final Bundle savedInstanceState) {
        FacebookSdk.sdkInitialize(IdTexasActivity.getContext().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // Registered once, so this callback handles every login that fbLogin starts through
        // LoginManager.
        LoginManager.getInstance().registerCallback(
            callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d(TAG, "Login success, accessToken:" + loginResult.getAccessToken());
                    // Lua gets its login answer from fetchUserInfo, not from here, so on success
                    // the token JSON is sent only after the /me request finishes.
                    if (loginResult.getAccessToken() != null) {
                        fetchUserInfo(loginResult.getAccessToken());
                    }
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "Login Cancel!");
                    // We need to handle the pending action
                    if (pendingAction != PendingAction.NONE) {
                        pendingAction = PendingAction.NONE;
                    }
                    FacebookBridge.callLuaLogin("canceled", false);
                }

                @Override
                public void onError(FacebookException e) {
                    Log.d(TAG, "Login Error! " + e.toString());
                    // We need to handle the pending action
                    if (pendingAction != PendingAction.NONE &&
                            e instanceof FacebookAuthorizationException) {
                        pendingAction = PendingAction.NONE;
                    }
                    FacebookBridge.callLuaLogin("error", false);
                }
            }
        );

        AppLinkData.fetchDeferredAppLinkData(
                IdTexasActivity.getContext(),
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    }
                });

        // Restores the name that onSaveInstanceState wrote. valueOf accepts only an exact constant
        // name of PendingAction.
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            pendingAction = PendingAction.valueOf(name);
        }

        // Preload classes used by the SDK's async requests
        String names[] = {
                "android.os.AsyncTask",
                "com.facebook.GraphRequestAsyncTask",
        };
        // Class.forName loads and initializes each named class now. A failure is only printed, and
        // onCreate goes on.
        for (String name : names) {
            try {
                Class.forName(name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards the result to callbackManager, which routes it to the registered login or share
     * callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, requestCode:" + requestCode + ", resultCode:" + resultCode);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle outState) {
        // Stores the enum's name so that onCreate can turn it back into a constant with valueOf.
        if (outState != null && pendingAction != null) {
            outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
        }
    }

    /**
     * Schedules one fbLogin call after loginTimeout. Any earlier timer is cancelled first, so at
     * most one retry is pending.
     */
    public void reLogin() {
        if (loginTimer != null) {
            loginTimer.cancel();
            loginTimer = null;
        }
        loginTimer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task lets this run finish but ends the timer's thread, so
                // each Timer fires exactly once.
                loginTimer.cancel();
                // TimerTask runs on the timer's background thread, so the login call is posted to
                // the UI thread.
                Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        fbLogin();
                    }
                });
            }
        };
        loginTimer.schedule(tt, loginTimeout);
    }

    public void resetLoginCount() {
        curLoginCount = 0;
    }

    public void cancelTimer() {
        if (loginTimer != null) {
            loginTimer.cancel();
        }
        loginTimer = null;
    }

    /**
     * A cached token skips the login UI and goes straight to fetchUserInfo. Without one, the login
     * screen asks for public_profile, and its result comes back through onActivityResult to the
     * callback registered in onCreate.
     */
    public void fbLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Log.d(TAG, "fbLogin, accessToken:" + accessToken);
        if (accessToken == null) {
            LoginManager.getInstance().logInWithReadPermissions(IdTexasActivity.getContext(), Arrays.asList("public_profile"));
        } else {
            fetchUserInfo(accessToken);
        }
    }

    public void fbLogout() {
        Log.d(TAG, "fbLogout");
        LoginManager.getInstance().logOut();
    }

    public void showGameRequestDialog() {
    }

    public void showGameRequestDialog(final String requestMessage) {
    }

    /**
     * Builds a new dialog on each call, but registers its callback on the shared callbackManager,
     * so results arrive through onActivityResult as "canceled", "failed" or "success". When
     * canShow is false, nothing is shown and no Lua callback is made.
     */
    public void showShareDialog(String url, boolean isImage) {
        Log.i(TAG, "showShareDialog IdTexasActivity.getContext() == null : " + (IdTexasActivity.getContext() == null));
        ShareDialog shareDialog = new ShareDialog(IdTexasActivity.getContext());
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onCancel() {
                FacebookBridge.callLuaShareFeed("canceled", false);
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "showShareDialog, error.getMessage:" + error.getMessage());
                FacebookBridge.callLuaShareFeed("failed", false);
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG, "showShareDialog, result:" + result.toString());
                FacebookBridge.callLuaShareFeed("success", false);
            }
        });

        if (isImage) {
            if (ShareDialog.canShow(SharePhotoContent.class)) {
                // For images, url is read as a local file path and decoded into a bitmap; for
                // links, it is parsed as a web URL.
                Bitmap image = BitmapFactory.decodeFile(url);
                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(image)
                        .build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();
                shareDialog.show(content);
            }
        } else {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .build();
                shareDialog.show(content);
            }
        }
    }

    /**
     * Lua receives "failed" when there is no token, when the Graph call returns an error, or when
     * the raw response cannot be parsed. Otherwise it receives a JSON object built from the first
     * entry of the "data" array.
     */
    public void getRequestId() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            FacebookBridge.callLuaGetRequestId("failed", true);
        } else {
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    accessToken,
                    "me/apprequests",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            FacebookRequestError requestError = response.getError();
                            if (requestError != null) {
                                FacebookBridge.callLuaGetRequestId("failed", true);
                                return;
                            } else {
                                String rawStr = response.getRawResponse();
                                Log.d(TAG, "getRequestId, rawStr:" + rawStr);
                                String requestID = "";
                                String requestData = "";
                                try {
                                    JSONObject jsonObject = new JSONObject(rawStr);
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    JSONObject json = new JSONObject();
                                    // An empty array sends "{}". For example, a first entry of
                                    // {"id":"12_34","data":"x"} sends requestId "12_34" and
                                    // requestData "x". A field missing from the entry becomes "",
                                    // because optString returns an empty string.
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        JSONObject first = jsonArray.getJSONObject(0);
                                        requestID = first.optString("id");
                                        requestData = first.optString("data");
                                        json.putOpt("requestId", requestID);
                                        json.putOpt("requestData", requestData);
                                    }
                                    FacebookBridge.callLuaGetRequestId(json.toString(), true);
                                } catch (Exception e) {
                                    FacebookBridge.callLuaGetRequestId("failed", true);
                                    return;
                                }
                            }
                        }
                    });
            request.executeAsync();
        }
    }

    /**
     * Deletes the given request object as the current user. Without a token it returns at once,
     * and the outcome is only logged; Lua is not notified.
     */
    public void deleteRequestId(String requestId) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            return;
        } else {
            GraphRequest request = GraphRequest.newDeleteObjectRequest(
                    accessToken,
                    requestId,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
							FacebookRequestError requestError = response.getError();
							if (requestError != null) {
								Log.d(TAG, "deleteRequestId, error=" + requestError.toString());
							} else {
								String rawStr = response.getRawResponse();
								Log.d(TAG, "deleteRequestId, rawStr=" + rawStr);
							}
						}
                    });
            request.executeAsync();
        }
    }

    /**
     * Cancels any pending retry first so a scheduled fbLogin does not overlap this request. On
     * HTTP 200 Lua receives {"exptime": token expiry in epoch milliseconds, "token", "fbId"}. A
     * Graph error, a failed connection included, is Lua's only answer: its message, with no retry.
     */
    private void fetchUserInfo(final AccessToken accessToken) {
        Log.d(TAG, "fetchUserInfo, accessToken:" + accessToken);
        // The graph domain is only logged; it does not change the request.
        boolean isGaming = accessToken.getGraphDomain().equals("gaming");
        Log.d(TAG, "fetchUserInfo, token is gaming:" + isGaming);

        cancelTimer();
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.d(TAG, "newMeRequest, object:" + object);
                        if (response.getError() != null) {
                            Log.e(TAG, "fetchUserInfo Error!! " + response.getError().getErrorMessage());
                            FacebookBridge.callLuaLogin(response.getError().getErrorMessage(), false);
                            return;
                        }
                        try {
                            // Any exception in this block, from reading the connection's response
                            // code or from building the JSON, goes to the retry branch below
                            // rather than to the "failed" reply for a non-200 code.
                            int code = response.getConnection().getResponseCode();
                            Log.d(TAG, "fetchUserInfo, code:" + code);
                            if (code == 200) {
                                Date exptime = accessToken.getExpires();
                                String token = accessToken.getToken();
                                String userId = accessToken.getUserId();
                                // Expiry is sent as epoch milliseconds, taken from the token that
                                // started this fetch, not from the response body.
                                long expires = exptime.getTime();

                                JSONObject jsonData = new JSONObject();
                                jsonData.put("exptime", expires);
                                jsonData.put("token", token);
                                jsonData.put("fbId", userId);

                                FacebookBridge.callLuaLogin(jsonData.toString(), false);
                            } else {
                                FacebookBridge.callLuaLogin("failed", false);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                            curLoginCount++;
                            if (curLoginCount < loginCount) {
                                // The retry runs fbLogin after loginTimeout, which reuses the
                                // current token if one is cached.
                                reLogin();
                            } else {
                                FacebookBridge.callLuaLogin("failed", false);
                            }
                            return;
                        }
                    }
                });
        request.executeAsync();
    }
}

/*
 * onCreate first publishes the instance in a static field and then builds the plugins, which find
 * the activity through the getters. The static fields are overwritten by each new activity and
 * never cleared here, so the getters return whatever the most recent onCreate set, and null before
 * any onCreate. Lifecycle calls are forwarded in a set order: results go to three plugins, saved
 * state to FacebookPlugin only, and resume and pause to Cocos2dxActivityUtil.
 */
package org.cocos2dx.lua;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.jalrilix.common.Cocos2dxActivityUtil;
import com.jalrilix.facebook.FacebookPlugin;
import com.jalrilix.gcm.GcmPlugin;
import com.jalrilix.google.GoogleLoginPlugin;
import com.jalrilix.googlepay.GooglePayPlugin;
import com.jalrilix.idtexas.R;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. It creates every plugin, forwards activity results and instance state to
 * them, and tells Cocos2dxActivityUtil when it resumes and pauses. The static getters serve the
 * Lua-facing bridges.
 */
public class IdTexasActivity extends Cocos2dxActivity {
    private static final String TAG = "IdTexasActivity";
    /**
     * Every static field here is null until onCreate runs; callers that reach a getter earlier get
     * null.
     */
    private static IdTexasActivity context = null;
    private static FacebookPlugin facebookPlugin = null;
    private static GoogleLoginPlugin googleLoginPlugin = null;
    private static GcmPlugin gcmPlugin = null;
    private static ObtainImagePlugin obtainImagePlugin = null;
    private static GooglePayPlugin googlePay = null;

    public static IdTexasActivity getContext() {
        return context;
    }

    public static FacebookPlugin getFacebookPlugin() {
        return facebookPlugin;
    }

    public static GcmPlugin getGcmPlugin() {
        return gcmPlugin;
    }

    public static GooglePayPlugin getGooglePay() {
        return googlePay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The plugins reach the activity through getContext(), so it is set first.
        context = this;
        // Created before the plugins and on every onCreate; on API levels below 26 (Android O),
        // where channels do not exist, it does nothing.
        createNotificationChannel();
        facebookPlugin = new FacebookPlugin();
        // Gets the saved bundle, so it can restore what onSaveInstanceState stored for it.
        facebookPlugin.onCreate(savedInstanceState);
        googleLoginPlugin = new GoogleLoginPlugin();
        googleLoginPlugin.onCreate(this);
        gcmPlugin = new GcmPlugin();
        obtainImagePlugin = new ObtainImagePlugin();
        // Only builds the billing client; nothing connects until playStoreInit is called.
        googlePay = new GooglePayPlugin(this);
    }

    /**
     * FirebaseService posts its notifications on the channel whose id is R.string.firebase_id.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.firebase_id),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to all three plugins, so each must ignore request codes that are not
        // its own.
        facebookPlugin.onActivityResult(requestCode, resultCode, data);
        googleLoginPlugin.onActivityResult(requestCode, resultCode, data);
        obtainImagePlugin.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // FacebookPlugin is the only plugin given a chance to save state.
        facebookPlugin.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super, so queued work runs once the activity is really resumed.
        Cocos2dxActivityUtil.onResume();
    }

    @Override
    protected void onPause() {
        // Runs before super, so work submitted from here on is queued instead of run.
        Cocos2dxActivityUtil.onPause();
        super.onPause();
    }
}

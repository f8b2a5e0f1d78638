/*
 * Fetches the Firebase Cloud Messaging registration token once Google Play services is confirmed
 * available, and forwards it to GcmBridge. startRegisterService first runs checkPlayServices
 * against the activity context. Only a SUCCESS result leads to the getToken request, whose
 * completion listener passes the token to GcmBridge.callGcmTokenResult with success set to true.
 * When the task fails or services are unavailable, the outcome is only logged and nothing is sent
 * to Lua.
 */
package com.jalrilix.gcm;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.cocos2dx.lua.IdTexasActivity;

public class GcmPlugin {

    private static final String TAG = GcmPlugin.class.getSimpleName();

    public GcmPlugin() {

    }


    /**
     * GcmBridge invokes this through runOnBGThread; the listener fires later, so this method
     * returns before any token is known.
     */
    public void startRegisterService() {
        if (checkPlayServices()) {
            Log.d(TAG, "start registerService");
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // A failed fetch ends here after logging, so only successful tasks
                            // reach GcmBridge.
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "startRegisterService, Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            Log.d(TAG, "startRegisterService,  FCM registration token=" + token);
                            GcmBridge.callGcmTokenResult(true, token);
                        }
                    });
        } else {
            Log.d(TAG, "start registerService, google services false");
        }

    }


    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other code yields false, whether or not
     * the user could resolve it, for example by updating Play services, and the two cases differ
     * only in the log message.
     */
    private static boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(IdTexasActivity.getContext());
        Log.d(TAG, "checkPlayServices, resultCode=" + resultCode);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Log.i(TAG, "this device is must upgrade");
            } else {
                Log.i(TAG, "This device is not supported");
            }
            return false;
        }
        return true;
    }


}

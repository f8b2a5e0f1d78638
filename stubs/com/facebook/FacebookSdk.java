/* Stand-in (stubs/) for the Facebook SDK's FacebookSdk: keeps the application context. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext = null;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}

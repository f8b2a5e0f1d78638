/* Stand-in (stubs/) for the Facebook SDK's FacebookSdk: nothing here needs initializing. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /**
     * Empty here; the SDK's method sets up the SDK for the app.
     */
    public static void sdkInitialize(Context context) {
    }
}

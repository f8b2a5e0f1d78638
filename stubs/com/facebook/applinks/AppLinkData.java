/* Stand-in (stubs/) for the Facebook SDK's AppLinkData: there is no deferred app link here, so the handler gets null. */
package com.facebook.applinks;

import android.content.Context;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        // Calls back at once on the calling thread with null; the SDK looks the link up over the
        // network first.
        completionHandler.onDeferredAppLinkDataFetched(null);
    }
}

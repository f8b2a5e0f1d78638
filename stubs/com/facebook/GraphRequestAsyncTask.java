/* Stand-in (stubs/) for the Facebook SDK's GraphRequestAsyncTask: sends one request on its own thread and runs its callback on the main thread. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

/**
 * A plain Thread here; the SDK's task is an AsyncTask.
 */
public class GraphRequestAsyncTask extends Thread {
    private final GraphRequest request;

    GraphRequestAsyncTask(GraphRequest request) {
        super("GraphRequestAsyncTask");
        this.request = request;
    }

    @Override
    public void run() {
        final GraphResponse response = request.execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                request.onCompleted(response);
            }
        });
    }
}

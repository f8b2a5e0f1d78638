/*
 * Stand-in (stubs/) for the Cocos2d-x engine's Cocos2dxActivity: a plain Activity with no renderer,
 * whose GL work runs in order on one thread named "GLThread".
 */
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxActivity extends Activity {
    private static final ExecutorService glThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GLThread");
            thread.setDaemon(true);
            return thread;
        }
    });

    public void runOnGLThread(Runnable runnable) {
        // This runs on a plain daemon thread with no GL context, unlike Cocos2d-x's render thread.
        glThread.execute(runnable);
    }
}

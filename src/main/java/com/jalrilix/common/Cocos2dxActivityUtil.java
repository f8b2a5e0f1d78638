/*
 * Routes runnables to the thread they must run on: the main thread (through the activity or a
 * main-looper Handler), one shared background thread, or the engine's GL thread (through the
 * activity). It also has a queue that holds work back until the activity reports that it is
 * resumed. The GL-delay variant counts its delay on the main looper and then hops to the GL
 * thread. The resumed flag and queue are shared state guarded by the queue's own lock.
 * IdTexasActivity drives them from onResume and onPause, and because the flag starts false,
 * everything queues until the first onResume.
 */
package com.jalrilix.common;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.IdTexasActivity;

/**
 * Where the plugins run their work: the UI thread, one background thread, the engine's GL thread
 * (which owns the Lua state), and work held back until the activity is resumed.
 */
public class Cocos2dxActivityUtil {
    /**
     * A single thread, so background tasks and delayed tasks share it and run one at a time in
     * order; one long task holds back every later one.
     */
    private static final ScheduledExecutorService bgThread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BGThread");
            // A daemon thread does not keep the JVM from exiting on its own.
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final List<Runnable> resumedQueue = new ArrayList<Runnable>();
    /**
     * Read and written only under resumedQueue's lock.
     */
    private static boolean isResumed = false;

    /**
     * Runs at once when called on the UI thread, else posts it there.
     */
    public static void runOnUIThread(Runnable runnable) {
        // getContext returns null until the activity's onCreate has set it, so a call made earlier
        // throws NullPointerException.
        IdTexasActivity.getContext().runOnUiThread(runnable);
    }

    public static void runOnUiThreadDelay(Runnable runnable, long delay) {
        // The delay is in milliseconds. The Handler is not kept, so a posted runnable cannot be
        // removed afterwards.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }

    public static void runOnBGThread(Runnable runnable) {
        bgThread.execute(runnable);
    }

    public static void runOnBGThreadDelay(Runnable runnable, long delay) {
        bgThread.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    public static void runOnGLThread(Runnable runnable) {
        IdTexasActivity.getContext().runOnGLThread(runnable);
    }

    /**
     * The delay is counted on the UI thread; the runnable then goes to the GL thread.
     */
    public static void runOnGLThreadDelay(final Runnable runnable, long delay) {
        runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                runOnGLThread(runnable);
            }
        }, delay);
    }

    /**
     * Runs at once on the calling thread while the activity is resumed; otherwise it waits, in
     * order, until onResume.
     */
    public static void runOnResumed(Runnable runnable) {
        synchronized (resumedQueue) {
            if (!isResumed) {
                resumedQueue.add(runnable);
                return;
            }
        }
        // Runs outside the lock, so a runnable that blocks or queues more work does not hold it.
        runnable.run();
    }

    public static void onResume() {
        List<Runnable> pending;
        synchronized (resumedQueue) {
            isResumed = true;
            // The queue is copied and cleared under the lock, then run outside it. A runnable that
            // calls runOnResumed from here runs at once, because isResumed is already true. An
            // onPause during the loop does not stop the rest of the copy.
            pending = new ArrayList<Runnable>(resumedQueue);
            resumedQueue.clear();
        }
        for (Runnable runnable : pending) {
            runnable.run();
        }
    }

    public static void onPause() {
        synchronized (resumedQueue) {
            // Only work submitted from now on queues; work already running is not stopped.
            isResumed = false;
        }
    }
}

/*
 * A test helper that reads the Lua bridge log collected by Robolectric's ShadowLog. await advances
 * the main looper's clock in 10 ms steps and sleeps briefly in between, so that posted work,
 * delayed work and work coming from other threads can finish. It then returns the text after "call
 * <handle> " for each matching entry.
 */
package com.jalrilix.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * What Lua received: the engine's Lua bridge stand-in logs each call, under the tag
 * "Cocos2dxLuaJavaBridge", as "call <handle> <value>" or "release <handle>".
 */
public final class LuaCalls {

    /**
     * Runs the main looper, with its clock, until the handle got count calls or 15 s have passed.
     */
    public static List<String> await(int handle, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        // The prefix ends with a space, so handle 10 does not match "call 101 ...". With a count
        // of 0, it returns at once.
        while (of("call " + handle + " ").size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // On timeout, the list can hold fewer than count entries; callers compare the whole list.
        return of("call " + handle + " ");
    }

    public static String awaitOne(int handle) throws InterruptedException {
        List<String> calls = await(handle, 1);
        // null when no call arrived within the 15 s.
        return calls.isEmpty() ? null : calls.get(0);
    }

    public static boolean released(int handle) {
        return !of("release " + handle).isEmpty();
    }

    private static List<String> of(String prefix) {
        List<String> values = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            if (item.msg.startsWith(prefix)) {
                values.add(item.msg.substring(prefix.length()));
            }
        }
        return values;
    }
}

/*
 * Tests IdTexasActivity's lifecycle wiring. Setup must publish the activity as the static context,
 * create the Facebook, GCM and Google Pay plugins, and register a notification channel whose id is
 * the firebase_id string. Saving state must record the pending action, and recreation must hand
 * the static context to the new activity. Results meant for Lua that arrive while the activity is
 * paused must be held and delivered on resume.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;

import com.jalrilix.common.LuaCalls;
import com.jalrilix.firebase.FirebaseService;
import com.jalrilix.gcm.GcmBridge;
import com.jalrilix.idtexas.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IdTexasActivityTest {

    @Test
    public void startCreatesEveryPluginAndRecreationKeepsThePendingAction() {
        ActivityController<IdTexasActivity> controller = Robolectric.buildActivity(IdTexasActivity.class).setup();
        IdTexasActivity activity = controller.get();
        assertSame(activity, IdTexasActivity.getContext());
        assertEquals("com.jalrilix.idtexas", activity.getPackageName());
        assertEquals("idtexas_push", activity.getString(R.string.firebase_id));
        assertNotNull(IdTexasActivity.getFacebookPlugin());
        assertNotNull(IdTexasActivity.getGcmPlugin());
        assertNotNull(IdTexasActivity.getGooglePay());
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        // The channel id is the firebase_id resource, "idtexas_push".
        assertNotNull(notificationManager.getNotificationChannel(activity.getString(R.string.firebase_id)));

        Bundle outState = new Bundle();
        controller.saveInstanceState(outState);
        // With nothing pending, the action is saved as "NONE" under a key prefixed with the
        // package name.
        assertEquals("NONE", outState.getString("com.jalrilix.idtexas:PendingAction"));
        // FacebookPlugin.onCreate reads the saved action back; without it the new activity fails.
        controller.recreate();
        assertNotSame(activity, controller.get());
        // getContext follows the newest activity, not the first one created.
        assertSame(controller.get(), IdTexasActivity.getContext());
    }

    @Test
    public void luaResultsWaitUntilTheActivityResumes() throws Exception {
        ActivityController<IdTexasActivity> controller = Robolectric.buildActivity(IdTexasActivity.class).setup();
        GcmBridge.setGcmTokenCallback(801);
        controller.pause();
        // The token arrives through FirebaseService while the activity is paused; handle 801 was
        // registered for GCM tokens before the pause.
        Robolectric.setupService(FirebaseService.class).onNewToken("t-paused");
        // Runs posted main-looper work for 100 ms and also sleeps 100 ms, so a delivery from
        // either the looper or another thread would have shown up by the check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
        assertTrue(LuaCalls.await(801, 0).isEmpty());
        controller.resume();
        // Once resumed, the held token is delivered as success JSON.
        assertEquals("{\"success\":true,\"token\":\"t-paused\"}", LuaCalls.awaitOne(801));
    }
}

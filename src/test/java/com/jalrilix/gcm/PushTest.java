/*
 * Runs IdTexasActivity and FirebaseService in Robolectric. Token tests go through GcmBridge and
 * read what Lua got with LuaCalls. Message tests give the service a RemoteMessage built from a
 * bundle and read the notification posted under id 0 from the shadow NotificationManager.
 */
package com.jalrilix.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.jalrilix.common.LuaCalls;
import com.jalrilix.firebase.FirebaseService;
import com.jalrilix.idtexas.R;

import java.time.Duration;

import org.cocos2dx.lua.IdTexasActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Push jobs: the token on request and on refresh reach Lua; FCM messages become notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private IdTexasActivity activity;
    private FirebaseService service;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(IdTexasActivity.class).setup().get();
        // The service is built directly, so tests can call onNewToken and onMessageReceived
        // themselves.
        service = Robolectric.setupService(FirebaseService.class);
    }

    @Test
    public void tokenOnRequestOnlyWithPlayServices() throws Exception {
        GcmBridge.setGcmTokenCallback(401);
        GcmBridge.startRegisterService();
        // Waits up to 5 s (100 × 50 ms) for the third GcmPlugin log line, which is written off the
        // test thread.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("GcmPlugin").size() < 3; i++) {
            Thread.sleep(50);
        }
        // Runs pending main-looper work and waits again, so a token answer, had one been sent,
        // would be in the log by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(200);
        assertEquals("start registerService, google services false", ShadowLog.getLogsForTag("GcmPlugin").get(2).msg);
        // A count of 0 returns at once; this only checks that no call to 401 was made.
        assertTrue(LuaCalls.await(401, 0).isEmpty());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing the Play services package lets the second registration go ahead.
        shadowOf(activity.getPackageManager()).installPackage(gms);
        GcmBridge.setGcmTokenCallback(402);
        GcmBridge.startRegisterService();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals("{\"success\":true,\"token\":\"" + token + "\"}", LuaCalls.awaitOne(402));
        // Setting handle 402 released the earlier handle 401.
        assertTrue(LuaCalls.released(401));
    }

    @Test
    public void refreshedTokenReachesLua() throws Exception {
        GcmBridge.setGcmTokenCallback(403);
        // A refreshed token reaches the stored handle without any request from Lua.
        service.onNewToken("t-refreshed");
        assertEquals("{\"success\":true,\"token\":\"t-refreshed\"}", LuaCalls.awaitOne(403));
    }

    private Notification receive(Bundle message) {
        message.putString("from", "sender-1");
        service.onMessageReceived(new RemoteMessage(message));
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        // Returns null when nothing was posted under id 0.
        return shadowOf(notificationManager).getNotification(0);
    }

    private static Bundle notification(String bgid) {
        Bundle message = new Bundle();
        message.putString("gcm.notification.title", "Table open");
        message.putString("gcm.notification.body", "Join now");
        message.putString("pushId", "p-9");
        if (bgid != null) {
            message.putString("bgid", bgid);
        }
        return message;
    }

    @Test
    public void plainNotificationOpensTheGame() {
        Notification notification = receive(notification(null));
        assertEquals(activity.getString(R.string.firebase_id), notification.getChannelId());
        assertEquals(R.drawable.gcm_push, notification.getSmallIcon().getResId());
        assertEquals("Table open", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Join now", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IdTexasActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping opens the game activity with the push id under "gcm_pushId".
        assertEquals("p-9", tap.getStringExtra("gcm_pushId"));
    }

    private int backgroundOf(Notification notification) {
        View view = notification.contentView.apply(activity, new FrameLayout(activity));
        assertEquals("Table open", ((TextView) view.findViewById(R.id.contentTitle)).getText().toString());
        assertEquals("Join now", ((TextView) view.findViewById(R.id.contentText)).getText().toString());
        // Returns the resource id the background image was created from.
        return shadowOf(((ImageView) view.findViewById(R.id.background)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void customLayoutByBgidAndNoneForDataOnly() {
        assertEquals(R.drawable.push_3, backgroundOf(receive(notification("3"))));
        // An unknown bgid ("9") falls back to push_1.
        assertEquals(R.drawable.push_1, backgroundOf(receive(notification("9"))));

        // Cleared so that a notification left from above under id 0 cannot hide the fact that the
        // data-only message posts nothing.
        activity.getSystemService(NotificationManager.class).cancelAll();
        Bundle dataOnly = new Bundle();
        dataOnly.putString("pushId", "p-10");
        // A message without notification fields posts no notification.
        assertEquals(null, receive(dataOnly));
    }
}

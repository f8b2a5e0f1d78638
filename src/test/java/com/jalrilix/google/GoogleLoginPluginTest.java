/*
 * Drives GoogleLoginPlugin's static Lua entry points on a Robolectric IdTexasActivity. A test
 * registers a callback handle and calls loginGoogle, which may start the sign-in screen for a
 * result. The test answers that request through the shadow, so the activity forwards the result to
 * the plugin, and LuaCalls then gives the strings sent to the handle. The account the plugin keeps
 * outlives a test, so each test signs out first.
 */
package com.jalrilix.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalrilix.common.LuaCalls;

import java.util.Arrays;

import org.cocos2dx.lua.IdTexasActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Google sign-in and sign-out from Lua, through the activity's results as IdTexasActivity forwards
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleLoginPluginTest {
    /**
     * The request code the started sign-in screen must carry; signInScreenAnswers checks it before
     * answering.
     */
    private static final int RC_SIGN_IN = 2009011152;
    private static final String ACCOUNT = "{\"idToken\":\"id-1\",\"googleId\":\"g-1\"}";
    private ShadowActivity activity;

    @Before
    public void setUp() {
        activity = shadowOf(Robolectric.buildActivity(IdTexasActivity.class).setup().get());
        GoogleLoginPlugin.signOutGoogle();
    }

    /**
     * Takes the next request started for a result and answers it. Only RESULT_OK carries the
     * googleId, idToken and expires extras. expires is an absolute time in milliseconds that
     * decides whether a later login may reuse the kept account.
     */
    private void signInScreenAnswers(int resultCode, long expires) {
        ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
        assertEquals(RC_SIGN_IN, screen.requestCode);
        Intent data = new Intent().putExtra("googleId", "g-1").putExtra("idToken", "id-1").putExtra("expires", expires);
        activity.receiveResult(screen.intent, resultCode, resultCode == Activity.RESULT_OK ? data : null);
    }

    private void signIn(int handle) throws Exception {
        GoogleLoginPlugin.setLoginCallback(handle);
        GoogleLoginPlugin.loginGoogle();
        // 3600000 ms puts expiry one hour ahead, so the account stays valid for the rest of the
        // test.
        signInScreenAnswers(Activity.RESULT_OK, System.currentTimeMillis() + 3600000);
        // The JSON sent to Lua has idToken and googleId but not expires.
        assertEquals(ACCOUNT, LuaCalls.awaitOne(handle));
    }

    @Test
    public void signInThroughTheScreenThenFromTheCachedAccount() throws Exception {
        signIn(501);

        GoogleLoginPlugin.loginGoogle();
        // No second screen is started; the answer comes from the kept account, so handle 501 has
        // now had the account twice.
        assertNull(activity.getNextStartedActivityForResult());
        assertEquals(Arrays.asList(ACCOUNT, ACCOUNT), LuaCalls.await(501, 2));
    }

    @Test
    public void cancelFailsAndAnExpiredAccountShowsTheScreenAgain() throws Exception {
        GoogleLoginPlugin.setLoginCallback(502);
        GoogleLoginPlugin.loginGoogle();
        // A cancelled screen carries no data, and the handle gets "failed".
        signInScreenAnswers(Activity.RESULT_CANCELED, 0);
        assertEquals("failed", LuaCalls.awaitOne(502));

        GoogleLoginPlugin.loginGoogle();
        // Expiry one second in the past: the account is kept but already stale, so the next login
        // must start the screen again.
        signInScreenAnswers(Activity.RESULT_OK, System.currentTimeMillis() - 1000);
        GoogleLoginPlugin.loginGoogle();
        assertNotNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void signOutClearsTheAccountAndANewCallbackReleasesTheOld() throws Exception {
        signIn(503);

        GoogleLoginPlugin.signOutGoogle();
        GoogleLoginPlugin.loginGoogle();
        assertNotNull(activity.getNextStartedActivityForResult());
        // Registering handle 504 must release 503.
        GoogleLoginPlugin.setLoginCallback(504);
        assertTrue(LuaCalls.released(503));
    }
}

/*
 * Drives FacebookBridge in Robolectric with the real IdTexasActivity. The Facebook screens are
 * answered through ShadowActivity, and Graph requests go to a local HttpServer whose address is
 * placed in the "facebook.graph.url" system property. Each test uses its own Lua handles so
 * LuaCalls can tell answers apart in the shared log. Tests check what Lua received, which requests
 * the server saw, and whether a screen was started.
 */
package com.jalrilix.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.jalrilix.common.LuaCalls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lua.IdTexasActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Facebook jobs from Lua through FacebookBridge, with a Graph API server of the test's own on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookBridgeTest {
    private HttpServer server;
    // Replies by path: HTTP code and body; requests as "METHOD path?query".
    private final Map<String, Object[]> replies = new ConcurrentHashMap<String, Object[]>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private ShadowActivity activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                Object[] reply = replies.containsKey(exchange.getRequestURI().getPath())
                        ? replies.get(exchange.getRequestURI().getPath()) : new Object[]{200, "{}"};
                byte[] body = ((String) reply[1]).getBytes("UTF-8");
                exchange.sendResponseHeaders((Integer) reply[0], body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // Set before the activity is built and before any request is made.
        System.setProperty("facebook.graph.url", "http://127.0.0.1:" + server.getAddress().getPort());
        activity = shadowOf(Robolectric.buildActivity(IdTexasActivity.class).setup().get());
        // Clears a current token left by an earlier test, since the current AccessToken is shared
        // static state.
        FacebookBridge.logout();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent screenAnswers(int resultCode, Intent data) {
        // Takes the next activity started for a result and feeds the given result back to it; it
        // throws NullPointerException if no screen was started.
        Intent screen = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(screen, resultCode, data);
        return screen;
    }

    private static Intent token(String token) {
        // The result extras of a login screen. "expires" is in milliseconds and shows up unchanged
        // as exptime in the JSON sent to Lua.
        return new Intent().putExtra("access_token", token).putExtra("user_id", "fb-7")
                .putExtra("expires", 1900000000000L).putExtra("graph_domain", "facebook");
    }

    @Test
    public void loginThroughTheScreenThenWithTheCurrentToken() throws Exception {
        FacebookBridge.setLoginCallback(101);
        FacebookBridge.login();
        assertEquals("com.facebook.LOGIN", screenAnswers(Activity.RESULT_OK, token("tok-1")).getAction());
        String expected = "{\"exptime\":1900000000000,\"token\":\"tok-1\",\"fbId\":\"fb-7\"}";
        assertEquals(expected, LuaCalls.awaitOne(101));
        // A successful login makes exactly one Graph call, to /me, with the new token.
        assertEquals("GET /me?access_token=tok-1", requests.get(0));

        // With the token still current, a second login starts no screen and sends the same JSON to
        // Lua again.
        FacebookBridge.login();
        assertNull(activity.getNextStartedActivityForResult());
        assertEquals(Arrays.asList(expected, expected), LuaCalls.await(101, 2));
    }

    @Test
    public void logoutClearsTheTokenSoTheScreenShowsAgain() throws Exception {
        FacebookBridge.setLoginCallback(102);
        FacebookBridge.login();
        screenAnswers(Activity.RESULT_OK, token("tok-2"));
        assertNotNull(LuaCalls.awaitOne(102));

        FacebookBridge.logout();
        assertNull(AccessToken.getCurrentAccessToken());
        FacebookBridge.login();
        assertNotNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void loginScreenCancelErrorAndGraphError() throws Exception {
        FacebookBridge.setLoginCallback(103);
        FacebookBridge.login();
        // Three logins give three answers in order: a cancel, an error extra, then a Graph error
        // from /me.
        screenAnswers(Activity.RESULT_CANCELED, null);
        FacebookBridge.login();
        screenAnswers(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        replies.put("/me", new Object[]{400, "{\"error\":{\"message\":\"Invalid token\"}}"});
        FacebookBridge.login();
        screenAnswers(Activity.RESULT_OK, token("bad"));
        // The Graph error is the only answer: no "failed" and no retry follow it.
        assertEquals(Arrays.asList("canceled", "error", "Invalid token"), LuaCalls.await(103, 3));
    }

    @Test
    public void shareLinkAndImage() throws Exception {
        FacebookBridge.setShareFeedCallback(201);
        FacebookBridge.shareFeed("https://example.com/table", false);
        // A link share passes the URL as the intent's data.
        Intent screen = activity.getNextStartedActivityForResult().intent;
        assertEquals("https://example.com/table", screen.getDataString());
        activity.receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("post_id", "p1"));
        assertEquals("success", LuaCalls.awaitOne(201));

        File image = new File(IdTexasActivity.getContext().getCacheDir(), "share.jpg");
        // An empty file is enough, because only its path is shared.
        new FileOutputStream(image).close();
        FacebookBridge.shareFeed(image.getAbsolutePath(), true);
        screen = activity.getNextStartedActivityForResult().intent;
        assertNotNull(screen.getParcelableExtra("photo"));
        // A cancel reaches Lua as "canceled" and an error extra as "failed", and the handle keeps
        // answering because share results are not released here.
        activity.receiveResult(screen, Activity.RESULT_CANCELED, null);
        FacebookBridge.shareFeed("https://example.com/table", false);
        screenAnswers(Activity.RESULT_OK, new Intent().putExtra("error", "no network"));
        assertEquals(Arrays.asList("success", "canceled", "failed"), LuaCalls.await(201, 3));
    }

    @Test
    public void readTheFirstAppRequestAndReleaseTheHandle() throws Exception {
        FacebookBridge.getRequestId(301);
        // With no current token, the answer is "failed".
        assertEquals("failed", LuaCalls.awaitOne(301));

        AccessToken.setCurrentAccessToken(new AccessToken("tok-3", "fb-7", new Date(1900000000000L), null));
        // Only the first request is reported; r2 is ignored.
        replies.put("/me/apprequests", new Object[]{200, "{\"data\":[{\"id\":\"r1\",\"data\":\"gift\"},{\"id\":\"r2\"}]}"});
        FacebookBridge.getRequestId(302);
        assertEquals("{\"requestId\":\"r1\",\"requestData\":\"gift\"}", LuaCalls.awaitOne(302));
        assertEquals("GET /me/apprequests?access_token=tok-3", requests.get(0));
        // The handle is released after its one answer.
        assertTrue(LuaCalls.released(302));

        replies.put("/me/apprequests", new Object[]{200, "{\"data\":[]}"});
        FacebookBridge.getRequestId(303);
        // An empty data list answers "{}", a reply with no data field answers "failed", and so
        // does HTTP 500.
        assertEquals("{}", LuaCalls.awaitOne(303));
        replies.put("/me/apprequests", new Object[]{200, "{\"paging\":{}}"});
        FacebookBridge.getRequestId(304);
        assertEquals("failed", LuaCalls.awaitOne(304));
        replies.put("/me/apprequests", new Object[]{500, "{\"error\":{\"message\":\"down\"}}"});
        FacebookBridge.getRequestId(305);
        assertEquals("failed", LuaCalls.awaitOne(305));
    }

    @Test
    public void deleteAnAppRequestOnlyWithAToken() throws Exception {
        // No token is set at this point, so r0 must send nothing; only the DELETE of r1 may
        // appear.
        FacebookBridge.deleteRequestId("r0");
        AccessToken.setCurrentAccessToken(new AccessToken("tok-5", "fb-7", new Date(1900000000000L), null));
        FacebookBridge.deleteRequestId("r1");
        // The DELETE goes out asynchronously, so the test polls for up to 5 s.
        long deadline = System.currentTimeMillis() + 5000;
        while (requests.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("DELETE /r1?access_token=tok-5"), requests);
    }
}

/*
 * Stand-in (stubs/) for the Facebook SDK's AccessToken: token, user id, expiry and graph domain
 * ("facebook" unless given), and the current token of this process.
 */
package com.facebook;

import java.util.Date;

public class AccessToken {
    private static AccessToken currentAccessToken = null;
    private final String token;
    private final String userId;
    private final Date expires;
    private final String graphDomain;

    public AccessToken(String token, String userId, Date expires, String graphDomain) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
        this.graphDomain = graphDomain == null ? "facebook" : graphDomain;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Kept only in this static field; the SDK also caches the current token to storage and
     * broadcasts the change.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }

    public String getGraphDomain() {
        return graphDomain;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + ", expires:" + expires.getTime() + "}";
    }
}

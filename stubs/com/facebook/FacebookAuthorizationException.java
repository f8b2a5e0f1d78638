/* Stand-in (stubs/) for the Facebook SDK's FacebookAuthorizationException: a failed login. */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}

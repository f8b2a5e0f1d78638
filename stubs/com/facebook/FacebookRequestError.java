/* Stand-in (stubs/) for the Facebook SDK's FacebookRequestError: an HTTP status (-1 when none came) and a message. */
package com.facebook;

public class FacebookRequestError {
    private final int requestStatusCode;
    private final String errorMessage;

    FacebookRequestError(int requestStatusCode, String errorMessage) {
        this.requestStatusCode = requestStatusCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // Lacks the SDK's errorCode, subErrorCode and errorType fields and their text.
        return "{HttpStatus: " + requestStatusCode + ", errorMessage: " + errorMessage + "}";
    }
}

/* Stand-in (stubs/) for the Facebook SDK's GraphResponse: the connection, the raw body and the error, if any. */
package com.facebook;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphResponse {
    private final HttpURLConnection connection;
    private final String rawResponse;
    private final FacebookRequestError error;

    GraphResponse(HttpURLConnection connection, String rawResponse, FacebookRequestError error) {
        this.connection = connection;
        this.rawResponse = rawResponse;
        this.error = error;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /**
     * The body as a JSON object, or null on an error or a body that is not one.
     */
    public JSONObject getJSONObject() {
        if (error != null) {
            return null;
        }
        try {
            return new JSONObject(rawResponse);
        } catch (JSONException e) {
            return null;
        }
    }
}

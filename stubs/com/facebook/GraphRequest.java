/*
 * Stand-in (stubs/) for the Facebook SDK's GraphRequest. It really sends the request over HTTP to
 * the Graph base URL, the system property facebook.graph.url (default https://graph.facebook.com),
 * with the path and access_token; HTTP 400 and above, or an IOException, make the response's error
 * (the Graph error's message where the body has one). GraphRequestAsyncTask sends it.
 */
package com.facebook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final String httpMethod;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, String httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", "GET", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, "GET", callback);
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, "DELETE", callback);
    }

    public GraphRequestAsyncTask executeAsync() {
        GraphRequestAsyncTask task = new GraphRequestAsyncTask(this);
        task.start();
        return task;
    }

    void onCompleted(GraphResponse response) {
        callback.onCompleted(response);
    }

    GraphResponse execute() {
        HttpURLConnection connection = null;
        try {
            // The base URL comes from the system property facebook.graph.url, which the SDK itself
            // does not read, so tests can point requests at a local server.
            String base = System.getProperty("facebook.graph.url", "https://graph.facebook.com");
            URL url = new URL(base + "/" + graphPath + "?access_token=" + URLEncoder.encode(accessToken.getToken(), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(httpMethod);
            int code = connection.getResponseCode();
            String body = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (code >= 400) {
                JSONObject error = new JSONObject(body.isEmpty() ? "{}" : body).optJSONObject("error");
                String message = error != null ? error.optString("message") : "HTTP " + code;
                return new GraphResponse(connection, body, new FacebookRequestError(code, message));
            }
            return new GraphResponse(connection, body, null);
        } catch (Exception e) {
            return new GraphResponse(connection, null, new FacebookRequestError(-1, e.toString()));
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}

// Stand-in for the Facebook SDK (stubs/): GraphRequest does a real HTTP call on a background
// thread to <base>/<path>?access_token=<token>&<params>, where <base> is the system property
// "facebook.graph.url" (no default: when unset the request fails with an error response). The
// delete request uses HTTP DELETE, the others GET. The callback is posted to the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GraphRequest {
    private static final String TAG = "GraphRequest";
    private static final String BASE_URL_PROPERTY = "facebook.graph.url";

    private final AccessToken accessToken;
    private final String graphPath;
    private final String httpMethod;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        /** object is the body parsed as a JSON object, or null when it is not one. */
        void onCompleted(JSONObject object, GraphResponse response);
    }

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
                callback.onCompleted(parseObject(response.getRawResponse()), response);
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, "GET", callback);
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, "DELETE", callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing and starts a new daemon thread for each call, whereas the real executeAsync
     * returns a GraphRequestAsyncTask run on the SDK's executor.
     */
    public void executeAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is called with no null check, so a null callback throws on
                        // the main thread, while the real SDK accepts requests without a callback.
                        callback.onCompleted(response);
                    }
                });
            }
        }, "GraphRequest " + graphPath);
        thread.setDaemon(true);
        thread.start();
    }

    private GraphResponse execute() {
        // The host comes only from this system property, and no API version is added to the path;
        // the real SDK targets its fixed Graph host with a version prefix.
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            return new GraphResponse(null, null,
                new FacebookRequestError(-1, "system property " + BASE_URL_PROPERTY + " is not set"));
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(base + "/" + graphPath + "?" + buildQuery());
            Log.d(TAG, httpMethod + " " + graphPath);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(httpMethod);
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            String body = readAll(ok ? connection.getInputStream() : connection.getErrorStream());
            FacebookRequestError error = null;
            if (!ok) {
                String message = graphErrorMessage(body);
                if (message == null) {
                    message = "HTTP " + status + " " + connection.getResponseMessage();
                }
                error = new FacebookRequestError(status, message);
            }
            return new GraphResponse(connection, body, error);
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "request failed: " + e);
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            return new GraphResponse(connection, null, new FacebookRequestError(-1, message));
        }
    }

    @SuppressWarnings("deprecation")
    private String buildQuery() {
        StringBuilder query = new StringBuilder("access_token=");
        query.append(encode(accessToken != null ? accessToken.getToken() : ""));
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                query.append('&').append(encode(key)).append('=')
                    .append(encode(String.valueOf(parameters.get(key))));
            }
        }
        return query.toString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** Returns error.message of a Graph-style {"error":{"message":...}} body, else null. */
    private static String graphErrorMessage(String body) {
        JSONObject object = parseObject(body);
        JSONObject error = object != null ? object.optJSONObject("error") : null;
        if (error == null || !error.has("message")) {
            return null;
        }
        return error.optString("message");
    }

    private static JSONObject parseObject(String body) {
        if (body == null) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }
}

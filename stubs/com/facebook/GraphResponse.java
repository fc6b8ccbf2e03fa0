// Stand-in for the Facebook SDK (stubs/): GraphResponse holds what a GraphRequest got back: the
// connection used (may be null if the request failed before connecting), the raw body (null when
// none was read) and an error (null on a 2xx answer).
package com.facebook;

import java.net.HttpURLConnection;

public final class GraphResponse {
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
}

// Stand-in for the Facebook SDK (stubs/): FacebookRequestError describes a failed GraphRequest:
// the Graph "error.message" of a non-2xx JSON body, else the HTTP status line or exception text.
package com.facebook;

public final class FacebookRequestError {
    private final int statusCode;
    private final String errorMessage;

    /** statusCode is -1 when no HTTP status was received. */
    FacebookRequestError(int statusCode, String errorMessage) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError httpStatus:" + statusCode + " message:" + errorMessage + "}";
    }
}

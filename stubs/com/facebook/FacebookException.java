// Stand-in for the Facebook SDK (stubs/): FacebookException is the unchecked error that
// FacebookCallback.onError receives.
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}

// Stand-in for the Facebook SDK (stubs/): FacebookAuthorizationException is the error the login
// screen's answer produces when it carries an "error" extra.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    private static final long serialVersionUID = 1L;

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}

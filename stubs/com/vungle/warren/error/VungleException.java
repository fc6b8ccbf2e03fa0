// Stand-in (stubs/) for Vungle's VungleException: the error handed to Vungle onError callbacks.
package com.vungle.warren.error;

public class VungleException extends Exception {
    private static final long serialVersionUID = 1L;

    public VungleException(String message) {
        super(message);
    }
}

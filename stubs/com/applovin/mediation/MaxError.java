// Stand-in (stubs/) for AppLovin MAX's MaxError: an opaque error passed to failure callbacks.
package com.applovin.mediation;

public interface MaxError {
}

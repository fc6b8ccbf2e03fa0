// Stand-in (stubs/) for AppLovin MAX's MaxAd: an opaque ad handle passed to listener callbacks.
package com.applovin.mediation;

public interface MaxAd {
}

// Stand-in (stubs/) for AppLovin MAX's MaxReward: an opaque reward passed to onUserRewarded.
package com.applovin.mediation;

public interface MaxReward {
}

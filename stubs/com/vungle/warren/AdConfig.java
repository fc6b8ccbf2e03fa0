// Stand-in (stubs/) for Vungle's AdConfig: holds the play options; the stand-in only keeps them.
package com.vungle.warren;

public class AdConfig {
    private int adOrientation;
    private boolean muted;

    public void setAdOrientation(int adOrientation) {
        this.adOrientation = adOrientation;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public String toString() {
        return "AdConfig{orientation=" + adOrientation + ", muted=" + muted + "}";
    }
}

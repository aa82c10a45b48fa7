// Stand-in for the ad service's request: the ad service is not rebuilt here.
package com.google.android.gms.ads;

/**
 * A request for one ad; it carries nothing.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

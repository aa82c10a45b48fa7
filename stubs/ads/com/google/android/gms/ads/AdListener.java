// Stand-in for the ad service's listener: the ad service is not rebuilt here.
package com.google.android.gms.ads;

/**
 * Told when an ad has loaded, failed to load or been closed.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}

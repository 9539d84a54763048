/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd: no network and no real ads. loadAd
 * makes one ad ready, show() uses it up, isLoaded() tells whether one is ready.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // Ready at once if an ad unit id is set, unlike the real SDK, which loads asynchronously
        // over the network.
        loaded = adUnitId != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}

// Stand-in for the ad service's SDK (an ad service is not rebuilt here): it holds only the
// members the app calls, shows no ad and sends no request.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that never has an ad loaded, so show() is never reached. */
public class InterstitialAd {
    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

// Stand-in for the ad service's SDK (an ad service is not rebuilt here): it holds only the
// members the app calls, shows no ad and sends no request.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner slot: keeps its size and unit id and loads nothing. */
public class AdView extends View {
    private AdSize mAdSize;
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
    }
}

// Stand-in for the ad service's SDK (an ad service is not rebuilt here): it holds only the
// members the app calls, shows no ad and sends no request.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner slot: as large as its size, keeps its unit id and loads nothing. */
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

    /** Its size in dp: a width of -1 fills the width given, a height of -2 is a 50 dp banner. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = mAdSize.mWidth == -1 ? MeasureSpec.getSize(widthMeasureSpec) : Math.round(mAdSize.mWidth * density);
        setMeasuredDimension(width, Math.round((mAdSize.mHeight == -2 ? 50 : mAdSize.mHeight) * density));
    }
}

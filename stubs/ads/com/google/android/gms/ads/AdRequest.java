// Stand-in for the ad service's SDK (an ad service is not rebuilt here): it holds only the
// members the app calls, shows no ad and sends no request.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

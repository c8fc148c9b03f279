// Stand-in for the ad service, which is not rebuilt here: no ad network, so no ad ever loads,
// and show() closes the ad at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}

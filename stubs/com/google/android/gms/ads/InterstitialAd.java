// Stand-in for Google Mobile Ads' InterstitialAd: loads fail with no fill, so there is never an ad to show.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    String adUnitId;
    AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.answer(listener);
    }

    public void show() {
        Log.w("InterstitialAd", "show(" + adUnitId + "): no ad loaded");
    }
}

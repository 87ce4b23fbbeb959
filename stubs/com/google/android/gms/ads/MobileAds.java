// Stand-in for Google Mobile Ads: an ad network that serves no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "initialize " + appId + " (stand-in, serves no ads)");
    }
}

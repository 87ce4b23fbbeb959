/*
 * Loads a full-screen interstitial ad, shows it as soon as it loads, and tracks two default shared
 * preference values: a play count and the time of the last opened ad. prepare registers the
 * listener and starts the load. onAdLoaded then shows the ad, and onAdOpened stores the current
 * time and resets the count to zero. The static updatePlayCount increments the count on its own,
 * skipping this while the Ad_Removal plugin is owned. Nothing in this class reads those values to
 * decide whether to show an ad.
 */
package com.selnenix.cartunes.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ThemeCatalog;

/**
 * Provides support for displaying AdMob interstitial ads.
 */
public class InterstitialAdManager extends AdListener {
    InterstitialAd interstitialAd;
    Activity activity;

    public InterstitialAdManager(Activity activity) {
        // The activity is the ad's context and is also kept so onAdOpened can reach the default
        // shared preferences.
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        this.activity = activity;
    }

    public void prepare() {
        // The listener is attached here rather than in the constructor, so callbacks begin only
        // once prepare runs, and each call starts a new load.
        interstitialAd.setAdListener(this);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onAdLoaded() {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "InterstitialAdManager.onAdLoaded");
        // Showing on load means that a call to prepare puts the ad on screen as soon as it
        // arrives.
        interstitialAd.show();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "InterstitialAdManager.onAdFailedToLoad");
    }

    @Override
    public void onAdOpened() {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "InterstitialAdManager.onAdOpened");

        // since we opened an ad reset the play count and save off the time we showed an ad
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = settings.edit();
        // These are the same keys that updatePlayCount increments, and commit writes them
        // synchronously before returning.
        editor.putLong("lastInterstitialTime", System.currentTimeMillis());
        editor.putInt("interstitialPlayCount", 0);
        editor.commit();
    }

    @Override
    public void onAdClosed() {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "InterstitialAdManager.onAdClosed");
    }

    @Override
    public void onAdLeftApplication() {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "InterstitialAdManager.onAdLeftApplication");
    }


    /**
     * Updates the interstitial play count, unless the Ad_Removal plugin is owned
     * @param context context to access shared preferences
     */
    public static void updatePlayCount(Context context) {
        if (!BillingManager.checkEntitlement(context, ThemeCatalog.PluginItem.Ad_Removal)) {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing count reads as 0, so the first call stores 1. After an ad opens the count
            // is reset to 0, and the next call stores 1 again.
            int playCount = mPrefs.getInt("interstitialPlayCount", 0) + 1;

            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "InterstitialAdManager.updatePlayCount=" + playCount);

            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt("interstitialPlayCount", playCount);
            editor.commit();
        }
    }

}

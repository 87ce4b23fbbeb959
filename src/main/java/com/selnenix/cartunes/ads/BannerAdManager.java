/*
 * Drives one banner AdView together with a placeholder view, always giving the two opposite
 * visibility so that one shows in place of the other. The constructor casts the given view to
 * AdView and registers itself as its listener. loadAd then hides the ad if the Ad_Removal plugin
 * is owned, or shows it and requests a banner. A failed load hides the banner and reveals the
 * placeholder, while the other callbacks only log. destroy releases the ad view.
 */
package com.selnenix.cartunes.ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ThemeCatalog;

/**
 * Provides support for AdMob ad display
 */
public class BannerAdManager extends AdListener {
    AdView adView;
    // shown in place of the ad while the ad is hidden
    View placeholderView;

    public BannerAdManager(View adView, View placeholderView) {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager: created");

        // The view passed in must really be an AdView, or this cast throws ClassCastException.
        this.adView = (AdView) adView;
        this.adView.setAdListener(this);
        this.placeholderView = placeholderView;
    }

    public void loadAd() {
        // Entitlement is checked on each call, so owning the plugin takes effect the next time
        // loadAd runs.
        if (BillingManager.checkEntitlement(adView.getContext(), ThemeCatalog.PluginItem.Ad_Removal)) {
            setAdVisibility(false);
        }
        else {
            setAdVisibility(true);

            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager: Requesting banner ad");

            // Requests from the listed test devices and from the emulator get test ads instead of
            // live ones.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("C32C5177330184A47EDCFED3AB26F841")
                    .addTestDevice("BCE0E648F73581DA3C6ACE0068DE23E4")
                    .addTestDevice("8A79A17823EC8E079FAC9DAB6CE098C2")
                    .addTestDevice("5285D6239A82D48B70986450E6B6D8F4")
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();

            adView.loadAd(adRequest);
        }
    }

    public void destroy() {
        if (adView != null) adView.destroy();
    }

    @Override
    public void onAdLoaded() {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager.onAdLoaded");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager.onAdFailedToLoad");
        // Switching to the placeholder means a failed request leaves no empty ad slot on screen.
        setAdVisibility(false);
    }

    @Override
    public void onAdOpened() {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager.onAdOpened");
    }

    @Override
    public void onAdClosed() {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager.onAdClosed");
    }

    @Override
    public void onAdLeftApplication() {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager.onAdLeftApplication");
    }



    // ---------------------------------------------------------------------------------------------------------------
    // Utility
    // ---------------------------------------------------------------------------------------------------------------

    public void setAdVisibility(boolean isVisible) {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BannerAdManager.setAdVisibility=" + isVisible);
        // A null view is skipped, so either view can be absent. GONE, unlike INVISIBLE, also gives
        // up the hidden view's layout space.
        if (adView != null) adView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (placeholderView != null) placeholderView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }


}

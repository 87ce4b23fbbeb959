package com.selnenix.cartunes.catalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.ads.BannerAdManager;
import com.selnenix.cartunes.ads.InterstitialAdManager;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    int requests;

    int runAds(boolean adRemovalOwned) {
        CarTunesApp app = (CarTunesApp) RuntimeEnvironment.getApplication();
        if (adRemovalOwned) {
            BillingClient.recordPurchaseForTest(app, PluginItem.Ad_Removal.getKey());
        }
        app.getPlayerEngine().refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(adRemovalOwned, app.getPlayerEngine().isEntitled(PluginItem.Ad_Removal));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = new AdView(activity) {
            @Override
            public void loadAd(AdRequest request) {
                requests++;
                super.loadAd(request);
            }
        };
        View placeholder = new View(activity);
        new BannerAdManager(adView, placeholder).loadAd();
        for (int i = 0; i < 5; i++) {
            InterstitialAdManager.updatePlayCount(app);
        }
        int plays = PreferenceManager.getDefaultSharedPreferences(app).getInt("interstitialPlayCount", 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The stand-in serves no ad, so the banner falls back to its placeholder either way.
        assertEquals(View.GONE, adView.getVisibility());
        assertEquals(View.VISIBLE, placeholder.getVisibility());

        // MainActivity prepares the interstitial after more than 3 counted plays.
        if (plays > 3) {
            new InterstitialAdManager(activity).prepare();
            assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
            shadowOf(Looper.getMainLooper()).idle();
        }
        return plays;
    }

    @Test
    public void bannerAndInterstitialGoThroughTheAdsStandIn() {
        assertEquals(5, runAds(false));
        assertEquals(1, requests);
    }

    @Test
    public void noAdIsAskedForWithAdRemovalOwned() {
        assertEquals(0, runAds(true));
        assertEquals(0, requests);
    }
}

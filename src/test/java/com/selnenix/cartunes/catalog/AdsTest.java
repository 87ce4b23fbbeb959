/*
 * Starts MainActivity with test songs and the app's background services, then checks that the
 * banner and interstitial ad managers request ads only when the Ad_Removal plugin is not owned.
 * With no fill, each request ends in an onAdFailedToLoad log line, so the presence or absence of
 * that line shows whether a request was made. The play count stored in preferences decides whether
 * the next start asks for an interstitial.
 */
package com.selnenix.cartunes.catalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.StartScreenshot;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @After
    public void tearDown() {
        // Stops the services started by runServices, so they do not carry into the next test.
        StartScreenshot.stopServices();
    }

    /** The ad managers' callbacks leave only the app's own crash breadcrumbs. */
    static boolean logged(String message) {
        // Looks for an exact message match among the log lines under that tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mint")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    void runAds(boolean adRemovalOwned) throws Exception {
        CarTunesApp app = (CarTunesApp) RuntimeEnvironment.getApplication();
        // Recorded before the activity is built, so the entitlement holds when ads are first set
        // up.
        if (adRemovalOwned) BillingClient.recordPurchaseForTest(app, PluginItem.Ad_Removal.getKey());
        long[] songs = StartScreenshot.addSongs(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Turns off the getting-started screen so MainActivity opens straight on its main layout.
        prefs.edit().putBoolean("showGettingStarted", false).commit();
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        StartScreenshot.runServices(app);
        View banner = ctl.get().findViewById(R.id.adView);
        // The banner is hidden after setup in both cases; without ad removal its request has
        // already failed.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(!adRemovalOwned, logged("BannerAdManager.onAdFailedToLoad"));
        assertFalse(logged("InterstitialAdManager.onAdFailedToLoad"));

        // The engine counts the plays; the next start asks for an interstitial after more than 3.
        ctl.get().getController().playList(app, songs, 0);
        // Moves the looper clock on by 10 s so the plays are counted. Without ad removal the count
        // must pass 3; with it, the count must stay at 3 or below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(adRemovalOwned, prefs.getInt("interstitialPlayCount", 0) <= 3);
        // This stop and start is the next start that checks the count.
        ctl.pause().stop().start();
        // Asked for again, the banner shows until the no-fill answer comes.
        assertEquals(adRemovalOwned ? View.GONE : View.VISIBLE, banner.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(!adRemovalOwned, logged("InterstitialAdManager.onAdFailedToLoad"));
        // Runs the rest of the lifecycle so the activity is torn down.
        ctl.resume().pause().stop().destroy();
    }

    @Test
    public void bannerAndInterstitialGoThroughTheAdsStandIn() throws Exception {
        runAds(false);
    }

    @Test
    public void noAdIsAskedForWithAdRemovalOwned() throws Exception {
        runAds(true);
    }
}

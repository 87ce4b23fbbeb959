/*
 * Drives the store screens (MarketActivity, MarketDetailActivity and the settings entry into the
 * market) against the app's BillingManager and the BillingClient test hooks. Purchases are
 * injected with BillingClient.recordPurchaseForTest and picked up by refresh, which idles the main
 * looper so listeners and views update before assertions run. Tests read rows, buttons, pagers and
 * dialogs by view id to check what is shown for owned, free and locked items. They also check how
 * entitlements pass from a theme pack or combo pack to its items. Recorded purchases and the
 * applied theme carry across the steps of a test, so step order matters.
 */
package com.selnenix.cartunes.catalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.MarketActivity;
import com.selnenix.cartunes.activities.MarketDetailActivity;
import com.selnenix.cartunes.activities.SettingsActivity;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.catalog.ThemeCatalog.Product;
import com.selnenix.cartunes.catalog.ThemeCatalog.StorePack;
import com.selnenix.cartunes.catalog.ThemeCatalog.Theme;
import com.selnenix.cartunes.catalog.ThemeCatalog.ThemePack;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.view.MarketRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    CarTunesApp app;
    /**
     * The app's BillingManager, shared by every screen a test opens, so purchases recorded earlier
     * are seen by later detail pages.
     */
    BillingManager store;

    @Before
    public void setUp() {
        app = (CarTunesApp) RuntimeEnvironment.getApplication();
        store = app.getPlayerEngine();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void refresh() {
        // refresh only queues the work; idling lets the catalog and listeners update before the
        // caller asserts.
        store.refresh();
        idle();
    }

    ProductEntry entry(Product p) {
        // Looks up the catalog entry by product key; detail pages receive this entry as their item
        // extra.
        return store.getCatalog().findItem(p.getKey());
    }

    ActivityController<MarketDetailActivity> open(Product p) {
        Intent i = new Intent(app, MarketDetailActivity.class).putExtra("item", entry(p));
        // setup runs the activity through create, start and resume, so the page is fully shown.
        return Robolectric.buildActivity(MarketDetailActivity.class, i).setup();
    }

    MarketDetailActivity detail(Product p) {
        // Refreshes first so the page gets an entry that reflects the latest purchases, then idles
        // for updates posted after it opens.
        refresh();
        MarketDetailActivity a = open(p).get();
        idle();
        return a;
    }

    static RecyclerView list(MarketRow row) {
        // Child 0 of a MarketRow is its title and child 1 its list.
        RecyclerView list = (RecyclerView) row.getChildAt(1);
        // A measure spec of 0 means unspecified; measuring and then laying out at 2000x400 makes
        // the RecyclerView create item views, so getChildAt returns them.
        list.measure(0, 0);
        list.layout(0, 0, 2000, 400);
        return list;
    }

    static int shown(View v) {
        return v.getVisibility();
    }

    @Test
    public void marketShowsRowsAndLoadingAndError() {
        // Created and started but not resumed, so the loading message is still up until the looper
        // idles.
        MarketActivity a = Robolectric.buildActivity(MarketActivity.class).create().start().get();
        View loading = a.findViewById(R.id.message_container);
        assertEquals(View.VISIBLE, shown(loading));
        assertEquals(a.getString(R.string.loading), ((TextView) a.findViewById(R.id.message_content)).getText().toString());
        idle();
        assertEquals(View.GONE, shown(loading));

        MarketRow packs = a.findViewById(R.id.packsRow);
        assertEquals(a.getString(R.string.market_row_packs), ((TextView) packs.getChildAt(0)).getText().toString());
        RecyclerView packList = list(packs);
        int visiblePacks = 0;
        // Hidden packs are left out of the row, so the expected count skips them; plugins are
        // counted the same way below.
        for (StorePack p : StorePack.values()) visiblePacks += p.isHidden() ? 0 : 1;
        assertEquals(visiblePacks, packList.getAdapter().getItemCount());
        int plugins = 0;
        for (PluginItem p : PluginItem.values()) plugins += p.isHidden() ? 0 : 1;
        assertEquals(plugins, list((MarketRow) a.findViewById(R.id.pluginsRow)).getAdapter().getItemCount());
        ViewGroup rows = a.findViewById(R.id.marketRowContainer);
        // The last row is the White_Plastic theme pack, which lists that set's themes.
        MarketRow last = (MarketRow) rows.getChildAt(rows.getChildCount() - 1);
        assertEquals(ThemePack.White_Plastic.getDisplayName(), ((TextView) last.getChildAt(0)).getText().toString());
        assertEquals(store.getCatalog().getThemesBySet(ThemePack.White_Plastic).size(), list(last).getAdapter().getItemCount());
        TextView title = packList.getChildAt(0).findViewById(R.id.textLine1);
        assertFalse(title.getText().toString().isEmpty());

        // Tapping an item opens its detail page.
        packList.getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MarketDetailActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getSerializableExtra("item") instanceof ProductEntry);

        // A failed refresh shows the store error.
        for (BillingManager.BillingListener l : store.listeners) l.onFailure("Service unavailable", 2);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.store_connect_error), shadowOf(alert).getMessage().toString());

        // Settings' "Add plugins" opens the market too.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference add = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content))
                .findPreference("addPluginsButton");
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        assertEquals(MarketActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void themeDetailPreviewsAppliesAndOffersBuy() {
        // Recorded before the page opens, so Dark_Orange counts as owned.
        BillingClient.recordPurchaseForTest(app, Theme.Dark_Orange.getKey());
        MarketDetailActivity a = detail(Theme.Dark_Orange);
        ViewPager pager = a.findViewById(R.id.viewpager);
        // The pager holds the whole Basic_Black set and opens on the chosen theme, whose position
        // matches its ordinal.
        assertEquals(store.getCatalog().getThemesBySet(ThemePack.Basic_Black).size(), pager.getAdapter().getCount());
        assertEquals(Theme.Dark_Orange.ordinal(), pager.getCurrentItem());

        // Tapping the preview must switch the window to full screen.
        pager.getChildAt(0).performClick();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Owned: Apply switches the theme and restarts the page in it.
        Button apply = a.findViewById(R.id.button_apply);
        assertEquals(View.VISIBLE, shown(apply));
        assertEquals(a.getString(R.string.market_apply_button), apply.getText().toString());
        apply.performClick();
        assertTrue(ThemeManager.getInstance().isCustomTheme(Theme.Dark_Orange.getKey()));
        // Applying finishes this page and starts a new MarketDetailActivity, so the page is drawn
        // again in the new theme.
        assertTrue(a.isFinishing());
        assertEquals(MarketDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Free: the bundled default theme applies too.
        MarketDetailActivity free = detail(Theme.Dark_Blue);
        ((Button) free.findViewById(R.id.button_apply)).performClick();
        assertTrue(ThemeManager.getInstance().isCustomTheme(Theme.Dark_Blue.getKey()));

        // In a white theme, the page's title and status stay readable on the pack's dark backdrop.
        ThemeManager.getInstance().applyTheme(Theme.White_Blue.getKey());
        // White_Blue was applied just before, so its status text reads as the current theme.
        MarketDetailActivity white = detail(Theme.White_Blue);
        TextView status = white.findViewById(R.id.statusText);
        assertEquals(white.getString(R.string.theme_current), status.getText().toString());
        android.support.v7.widget.Toolbar bar = white.findViewById(R.id.my_toolbar);
        TextView title = null;
        // Takes the last TextView child of the toolbar as its title.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) title = (TextView) bar.getChildAt(i);
        }
        // Luminance runs from 0 to 1, so a gap above 0.5 over the pack colour means light text on
        // a dark backdrop.
        int backdrop = ThemePack.Basic_White.getColor();
        for (TextView text : new TextView[] {status, title}) {
            assertTrue(android.graphics.Color.luminance(text.getCurrentTextColor()) - android.graphics.Color.luminance(backdrop) > 0.5);
        }

        // Locked: only Buy is offered.
        MarketDetailActivity locked = detail(Theme.Dark_Green);
        // With the theme not owned, Apply is hidden and both Buy buttons, for the single theme and
        // the set, are shown.
        assertEquals(View.GONE, shown(locked.findViewById(R.id.button_apply)));
        assertEquals(View.VISIBLE, shown(locked.findViewById(R.id.button_single)));
        assertEquals(View.VISIBLE, shown(locked.findViewById(R.id.button_set)));

        // The info action is offered for a theme with licence text, and hidden once swiped away.
        MarketDetailActivity zebra = detail(Theme.Zebra);
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) zebra.findViewById(R.id.my_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_info).isVisible());
        ((ViewPager) zebra.findViewById(R.id.viewpager)).setCurrentItem(0);
        // After the page change settles, page 0 must not offer the info action.
        idle();
        assertFalse(menu.findItem(R.id.action_info).isVisible());
    }

    @Test
    public void packAndPluginDetailShowContentsAndButtons() {
        // The pack page's description must name the pack's themes, and its button must offer the
        // subscription.
        MarketDetailActivity a = detail(StorePack.Bronze);
        String desc = ((TextView) a.findViewById(R.id.descriptionText)).getText().toString();
        java.util.List<ProductEntry> themes = store.getCatalog().getThemesFor(StorePack.Bronze);
        assertTrue(desc.contains(themes.get(0).getDisplayName()));
        Button button = a.findViewById(R.id.button);
        assertEquals(a.getString(R.string.market_subscribe_button, entry(StorePack.Bronze).getDescription(a.getResources())),
                button.getText().toString());
        RecyclerView row = list((MarketRow) a.findViewById(R.id.themesRow));
        assertEquals(themes.size(), row.getAdapter().getItemCount());
        // Tapping the second theme must open the full-screen pager on index 1, the tapped
        // position.
        row.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, shown(a.findViewById(R.id.fullScreenContainer)));
        assertEquals(1, ((ViewPager) a.findViewById(R.id.fullScreenViewPager)).getCurrentItem());

        MarketDetailActivity p = detail(PluginItem.Equalizer);
        assertEquals(entry(PluginItem.Equalizer).getDisplayName(), ((TextView) p.findViewById(R.id.main_title)).getText().toString());
        assertEquals(p.getString(R.string.market_buy_button, entry(PluginItem.Equalizer).getArtist().getPrice()),
                ((Button) p.findViewById(R.id.button)).getText().toString());

        // Owned without auto-renewal: Renew opens the store page (on the web, with no store app).
        BillingClient.recordPurchaseForTest(app, StorePack.Bronze.getKey());
        MarketDetailActivity owned = detail(StorePack.Bronze);
        button = owned.findViewById(R.id.button);
        assertEquals(owned.getString(R.string.market_renew_button, entry(StorePack.Bronze).getDescription(owned.getResources())),
                button.getText().toString());
        // With no store app installed, the intent must point at the store's web page for this
        // package.
        button.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(owned).getNextStartedActivity().getDataString());
    }

    @Test
    public void buyEndsUnpaidAndRecordedPurchaseUnlocks() {
        // Leaving the market disconnects the store; Buy tapped soon after reconnects, then buys.
        refresh();
        // Pausing and stopping a detail page drops the store connection, which the next Buy must
        // restore.
        open(Theme.Dark_Green).pause().stop();
        assertEquals(BillingManager.ConnectionState.Disconnected, store.getState());
        MarketDetailActivity a = open(Theme.Dark_Green).get();
        // Clears the log so the buy line found below can only come from this click.
        ShadowLog.clear();
        a.findViewById(R.id.button_single).performClick();
        idle();
        // No error dialog appears, and the log shows buy was called with the theme's sku.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowLog.getLogsForTag("CarTunes").stream().anyMatch(l -> l.msg.contains("buy(sku=" + Theme.Dark_Green.getKey())));
        // A second Buy, now connected, must still leave the theme unowned and unselected, with Buy
        // still offered.
        a.findViewById(R.id.button_single).performClick();
        idle();
        assertFalse(store.isEntitled(Theme.Dark_Green));
        assertFalse(entry(Theme.Dark_Green).isSelected());
        assertEquals(View.VISIBLE, shown(a.findViewById(R.id.button_single)));
        a.findViewById(R.id.button_set).performClick();
        idle();
        assertFalse(store.isEntitled(ThemePack.Basic_Black));
        // checkEntitlement is the static check; no purchase has reached the plugin yet either.
        assertFalse(BillingManager.checkEntitlement(app, PluginItem.Equalizer));

        // The test's own purchase of the theme pack unlocks its themes only.
        BillingClient.recordPurchaseForTest(app, ThemePack.Basic_Black.getKey());
        // refresh picks up the recorded pack, and the open page switches to Apply without being
        // reopened.
        refresh();
        assertEquals(View.VISIBLE, shown(a.findViewById(R.id.button_apply)));
        assertTrue(store.isEntitled(Theme.Dark_Green));
        assertTrue(store.isEntitled(Theme.Dark_Pink));
        // White_Blue belongs to another set, so it stays locked.
        assertFalse(store.isEntitled(Theme.White_Blue));

        // A combo pack unlocks the plugins it includes, and the promoted ones with any purchase.
        MarketDetailActivity p = detail(PluginItem.Equalizer);
        assertFalse(store.isEntitled(PluginItem.Equalizer));
        BillingClient.recordPurchaseForTest(app, StorePack.Bronze.getKey());
        refresh();
        // Bronze includes Equalizer, so the plugin unlocks once refresh sees the purchase.
        assertTrue(store.isEntitled(PluginItem.Equalizer));
        assertTrue(store.isEntitled(PluginItem.Sleep_Timer));
        // Cast must stay locked, so a combo pack does not unlock every plugin.
        assertFalse(store.isEntitled(PluginItem.Cast));
        assertTrue(store.isEntitled(PluginItem.Ad_Removal));
        // The open plugin page updates in place after refresh and offers the plugin settings
        // button instead of Buy.
        assertEquals(p.getString(R.string.plugin_settings_button), ((Button) p.findViewById(R.id.button)).getText().toString());
    }
}

/*
 * Tracks the connection to the billing service, refreshes the item catalog and sends purchases to
 * registered listeners. connect builds a BillingClient and starts its async setup; when setup
 * finishes, the state is updated, listeners are told, and the inventory can be queried. refresh
 * runs queryInventory when connected and otherwise connects with a refresh requested. The query
 * result is applied to the catalog and plugin settings before listeners are told. Purchase flows
 * need a connected helper, and their results go to purchaseListener, which updates the catalog.
 */
package com.selnenix.cartunes.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.plugins.PluginManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class BillingManager {

    ItemCatalog catalog;
    ConnectionState state;
    BillingClient helper;
    Context context;
    PluginManager pluginRegistry;
    /**
     * Time in milliseconds when the last connect-error alert was shown; 0 means none has been
     * shown yet.
     */
    long lastErrorTime;
    /**
     * True while an inventory query is in flight; queryInventory rejects new requests until
     * refreshListener or disconnect clears it.
     */
    boolean refreshing;
    /**
     * Weakly keyed set, so a listener that nothing else references is dropped without calling
     * removeListener.
     */
    final Set<BillingListener> listeners = Collections.newSetFromMap(new WeakHashMap<BillingListener, Boolean>());

    // region Getters/Setters

    public ConnectionState getState()
    {
        return state;
    }

    public boolean isRefreshing()
    {
        return refreshing;
    }

    public ItemCatalog getCatalog()
    {
        return catalog;
    }

    // endregion


    public BillingManager(Context context, PluginManager pluginRegistry)
    {
        this.context = context;
        this.pluginRegistry = pluginRegistry;
        catalog = new ItemCatalog(context);
    }

    public synchronized void addListener(BillingListener listener)
    {
        listeners.add(listener);
        CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "BillingManager.registerListener(listeners=%d)", listeners.size());
    }

    public synchronized void removeListener(BillingListener listener)
    {
        listeners.remove(listener);
        CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "BillingManager.unregisterListener(listeners=%d)", listeners.size());
        // Removing the last listener tears down the helper, so the service is held only while
        // someone listens.
        if (listeners.size() <= 0)
        {
            disconnect();
        }
    }

    public enum ConnectionState
    {
        Disconnected, Connecting, Connected, Error;
    }

    // region Service Connection/Disconnection

    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (helper != null)
        {
            return helper.handleActivityResult(requestCode, resultCode, intent);
        }
        else
        {
            return false;
        }
    }

    public static boolean checkEntitlement(Context context, ThemeCatalog.Product product) {
        CarTunesApp app = CarTunesApp.getInstance(context);
        return app.getPlayerEngine().isEntitled(product);
    }

    public boolean isEntitled(ThemeCatalog.Product product) {
        boolean entitled = false;
        if (product != null) {
            // Checks run in order: bundled products always count, promoted ones count when the
            // catalog reports any support, and others use the catalog entry's selected flag; a
            // null product or a missing entry gives false.
            if (product.isBundled())
            {
                entitled = true;
            }
            else if (product.isPromoted() && catalog.isAnySupported())
            {
                entitled = true;
            }
            else
            {
                ProductEntry item = getCatalog().findItem(product.getKey());
                if (item != null) {
                    entitled = item.isSelected();
                }
            }
        }
        return entitled;
    }

    public void connect(final boolean refreshOnConnect)
    {
        // A setup already in progress is left to finish rather than restarted.
        if (state == ConnectionState.Connecting)
        {
            return;
        }

        // The state starts as null, so the first call also goes through disconnect, which only
        // sets Disconnected because there is no helper yet; a later call after Connected or Error
        // disposes the old helper first.
        if (helper != null || state != ConnectionState.Disconnected)
        {
            disconnect();
        }

        state = ConnectionState.Connecting;

        // The licensing public key is assembled from several parts
        String license = getKeyPrefix();
        if (!CarTunesApp.carFree && !CarTunesApp.carPaid) {
            license = "fix me";
        } else {
            license += "YOUR_BASE64_PUBLIC_KEY_PART_2" + getKeySuffix();
            license += "YOUR_BASE64_PUBLIC_KEY_PART_4";
            license += "YOUR_BASE64_PUBLIC_KEY_PART_5";
        }

        // The client is built with the assembled license string before setup starts.
        helper = new BillingClient(context, license);

        CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "BillingManager.connectService(listeners=%d)", listeners.size());
        helper.startSetup(new BillingClient.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {

                // The state is set before listeners are called, so a listener that calls getState
                // sees the setup outcome.
                if (result.isSuccess())
                {
                    state = ConnectionState.Connected;
                }
                else
                {
                    state = ConnectionState.Error;
                    CarTunesApp.log(CarTunesApp.LogLevel.ERROR, "BillingManager.startSetup(): FAILED (" + result + ")");
                }

                synchronized (BillingManager.this)
                {
                    for (BillingListener listener : listeners)
                    {
                        listener.onSetupFinished(result);
                    }
                }

                // The inventory query runs only after listeners have been told that setup
                // succeeded, and only when the caller asked for it.
                if (result.isSuccess() && refreshOnConnect)
                {
                    queryInventory();
                }
            }
        });

    }

    private synchronized void disconnect()
    {
        CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "BillingManager.disconnect(listeners=%d)", listeners.size());
        if (helper != null) {
            helper.dispose();
        }
        helper = null;
        state = ConnectionState.Disconnected;
        refreshing = false;
    }

    // endregion

    // region Refresh

    public synchronized void refresh()
    {
        // When no connected helper exists, connect(true) queries the inventory once setup
        // succeeds.
        if (helper != null && state == ConnectionState.Connected) {
            queryInventory();
        }
        else
        {
            connect(true);
        }
    }

    private synchronized void queryInventory()
    {
        // A second request while one is pending is only logged; no listener is called.
        if (refreshing) {

            CarTunesApp.log(CarTunesApp.LogLevel.WARN, "BillingManager.refreshCatalog(): FAILED (Already Submitted)");

        } else if (helper == null || state != ConnectionState.Connected) {

            CarTunesApp.logFormatted(CarTunesApp.LogLevel.WARN, "BillingManager.refreshCatalog(): Connection Status=%s", String.valueOf(state));

            // Listeners get the failure code -1 here, not a code from the service.
            for (BillingListener listener : listeners)
            {
                listener.onFailure("Not Connected", -1);
            }

        } else {

            List<String> items = ThemeCatalog.getAllKeys();

            try
            {
                // The flag is set before the async call, so a callback cannot find it still false.
                refreshing = true;
                helper.queryInventoryAsync(true, items, refreshListener);
            }
            catch (Exception ex)
            {

                CarTunesApp.logWithThrowable(CarTunesApp.LogLevel.ERROR, "BillingManager.refreshCatalog(): FAILED", ex);

                refreshing = false;
                // A throw from the query marks the connection Error, so the next refresh
                // reconnects instead of querying again.
                state = ConnectionState.Error;

                for (BillingListener listener : listeners)
                {
                    listener.onFailure("Failed To Connect", -1);
                }

            }

        }
    }

    BillingClient.InventoryFinishedListener refreshListener
            = new BillingClient.InventoryFinishedListener() {
        @Override
        public void onInventoryFinished(BillingResult result, Inventory inventory) {

            refreshing = false;

            synchronized (BillingManager.this) {

                if (result.isFailure()) {

                    CarTunesApp.logFormatted(CarTunesApp.LogLevel.ERROR, "BillingManager.refreshCatalog(): FAILED (%s, %d)", result.getMessage(), result.getResponse());

                    for (BillingListener listener : listeners) {
                        listener.onFailure(result.getMessage(), result.getResponse());
                    }

                } else {

                    CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "BillingManager.refreshCatalog(): SUCCESS");

                    // The catalog is updated and plugin settings applied before listeners run, so
                    // onCatalogRefreshed sees the new data.
                    catalog.connect(context, inventory);
                    pluginRegistry.applySettings(catalog);

                    for (BillingListener listener : listeners) {
                        listener.onCatalogRefreshed();
                    }

                }

            }
        }
    };

    // endregion

    // region Buy

    public static boolean consumePurchase(Album purchase)
    {
        return true;
    }

    public void launchPurchaseFlow(Activity activity, String sku) {

        CarTunesApp.logFormatted(CarTunesApp.LogLevel.INFO, "BillingManager.buy(sku=%s)", sku);
        // The helper is used without a null check, so connect must have run first; both flows pass
        // 6006 and purchaseListener, so their results end in the same handler.
        helper.launchPurchaseFlow(
                activity,
                sku,
                6006, purchaseListener, getPayload());
    }

    public void launchSubscriptionFlow(Activity activity, String sku) {

        CarTunesApp.logFormatted(CarTunesApp.LogLevel.INFO, "BillingManager.subscribe(sku=%s)", sku);
        // The catalog's active combo pack ids are passed along with the "subs" type.
        List<String> oldSkus = getCatalog().getActiveComboPackIds();
        helper.launchPurchaseFlowForType(
                activity,
                sku,
                "subs",
                oldSkus,
                6006,
                purchaseListener,
                getPayload());
    }

    BillingClient.PurchaseFinishedListener purchaseListener
            = new BillingClient.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Album purchase) {

            // The purchase is applied to the catalog whatever the result, before listeners are
            // told.
            catalog.applyItem(purchase);

            for ( BillingListener listener : listeners ) {
                listener.onPurchaseFinished(result, purchase);
            }
        }
    };

    // endregion

    public void showConnectError(Activity activity)
    {
        // Shows the alert at most once per 60000 ms; for example, after an alert at t=0 a call at
        // 30 s is skipped and one at 61 s shows again.
        if (lastErrorTime == 0 || System.currentTimeMillis() - lastErrorTime > 60000)
        {
            CarTunesApp.showAlert(activity, R.string.title, R.string.store_connect_error);
            lastErrorTime = System.currentTimeMillis();
        }
    }

    public String getPayload()
    {
        return "";
    }

    /**
     * Callbacks for setup, catalog refresh, purchase completion and failures; onFailure gets the
     * result's response code, or -1 when the failure comes from the connection.
     */
    public interface BillingListener {
        void onSetupFinished(BillingResult result);
        void onCatalogRefreshed();
        void onPurchaseFinished(BillingResult result, Album purchase);
        void onFailure(String errorMsg, int result);
    }

    private String getKeyPrefix() {
        return "YOUR_BASE64_PUBLIC_KEY_PART_1";
    }

    private String getKeySuffix() {
        return "YOUR_BASE64_PUBLIC_KEY_PART_3";
    }


}

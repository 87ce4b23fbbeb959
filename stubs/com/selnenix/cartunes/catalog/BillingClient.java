// Stand-in for Google Play billing (IAB v3 helper): an unpaid store; only recordPurchaseForTest records a purchase.
package com.selnenix.cartunes.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELLED = -1005;
    static final String PREFS = "billing_stand_in";

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryFinishedListener {
        void onInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Album purchase);
    }

    final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean disposed;

    /**
     * Ignores publicKey, whereas the real helper verifies purchase signatures with it.
     */
    public BillingClient(Context context, String publicKey) {
        this.context = context.getApplicationContext();
    }

    /**
     * Always succeeds without binding to Play's billing service, unlike the real helper.
     */
    public void startSetup(final SetupFinishedListener listener) {
        post(() -> listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(final boolean details, final List<String> skus, final InventoryFinishedListener listener) {
        post(() -> {
            Inventory inventory = new Inventory();
            for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
                inventory.addAlbum(new Album(e.getKey(), "test." + e.getValue(), (Long) e.getValue(), 0, false));
            }
            if (details && skus != null) {
                for (String sku : skus) {
                    inventory.details.put(sku, new Artist(sku, "", ""));
                }
            }
            listener.onInventoryFinished(new BillingResult(RESULT_OK, "Inventory refresh successful."), inventory);
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String payload) {
        launchPurchaseFlowForType(activity, sku, "inapp", null, requestCode, listener, payload);
    }

    // No payment can be made here, so every purchase flow ends as cancelled by the user.
    public void launchPurchaseFlowForType(Activity activity, String sku, String type, List<String> oldSkus, int requestCode,
                                          final PurchaseFinishedListener listener, String payload) {
        post(() -> listener.onPurchaseFinished(new BillingResult(RESULT_USER_CANCELLED, "User canceled."), null));
    }

    /**
     * Always false, whereas the real helper returns true for its own request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    /**
     * Once disposed, calls are dropped silently, where the real helper throws
     * IllegalStateException.
     */
    private void post(final Runnable r) {
        handler.post(() -> {
            if (!disposed) {
                r.run();
            }
        });
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Test-only: records that sku was bought, so later inventory queries include it. Main code never calls this.
    public static void recordPurchaseForTest(Context context, String sku) {
        prefs(context).edit().putLong(sku, System.currentTimeMillis()).commit();
    }
}

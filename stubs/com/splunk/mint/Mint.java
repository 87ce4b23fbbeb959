// Stand-in for Splunk Mint crash reporting: breadcrumbs, exceptions and uncaught crashes go to logcat.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {
    private static final String TAG = "Mint";
    private static boolean started;

    public static void disableNetworkMonitoring() {
    }

    /**
     * Ignores apiKey and sends nothing, whereas Mint would start a session with it and report to
     * its servers.
     */
    public static synchronized void initAndStartSession(Context context, String apiKey) {
        if (started) {
            return;
        }
        started = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Log.e(TAG, "crash in " + thread.getName(), e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

    public static void leaveBreadcrumb(String crumb) {
        Log.d(TAG, String.valueOf(crumb));
    }

    public static void logException(Exception e) {
        Log.e(TAG, "logException", e);
    }
}

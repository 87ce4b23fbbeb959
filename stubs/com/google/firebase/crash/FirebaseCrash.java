// Stand-in for Firebase Crash Reporting: crash logs and reports go to logcat.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void report(Throwable t) {
        Log.e(TAG, "report", t);
    }
}

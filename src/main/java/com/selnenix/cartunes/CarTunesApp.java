/*
 * Sets up the application and, once Firebase is present, starts crash reporting, theming, a
 * one-time settings migration, ads and the app's manager objects, which the getters then expose.
 * The rest is static helpers shared across activities. They cover preference access in a
 * package-named store, logging to logcat plus two crash-report services, themed toasts and alert
 * dialogs, system bar and screen-on settings, storage permission handling, and intents for social
 * pages, email and rating. Helpers take a Context or Activity argument, and getInstance casts the
 * application context when the managers are needed.
 */
package com.selnenix.cartunes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crash.FirebaseCrash;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.plugins.PluginManager;
import com.selnenix.cartunes.remotecontrol.WidgetManager;
import com.splunk.mint.Mint;

import java.util.List;

public class CarTunesApp extends Application {
    /**
     * Holds the BillingManager, although the field and its getter call it the player engine. It
     * stays null until initServices runs.
     */
    private BillingManager playerEngine;
    private WidgetManager widgetManager;
    private PluginManager pluginManager;

    /**
     * Each flag compares its own name with "carFree", so only carFree is true; carPaid, castPlayer
     * and standardPlayer are all false.
     */
    public static final boolean carFree = "carFree".equals("carFree");
    public static final boolean carPaid = "carPaid".equals("carFree");
    public static final boolean castPlayer = "castPlayer".equals("carFree");
    public static final boolean standardPlayer = "standardPlayer".equals("carFree");

    /**
     * Mutable static switches. loggingEnabled gates everything logWithThrowable does.
     */
    public static boolean ratePromptAllowed = false;
    public static boolean loggingEnabled = true;

    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only set up services when a Firebase app has been initialized.
        if (!FirebaseApp.getApps(this).isEmpty()) {
            // When no Firebase app exists, this is skipped and all three manager getters return
            // null, so callers of those getters must handle null.
            initServices();
        }
    }

    private void initServices() {
        initMint(this);
        // showToast checks ThemeManager.getInstance for null, so toasts still work without theming
        // if this never ran.
        ThemeManager.initialize(this);
        migrateSettings();

        MobileAds.initialize(getApplicationContext(), getString(R.string.adMobAppId));

        widgetManager = new WidgetManager(this);
        // PluginManager must be built before the BillingManager, which receives it in its
        // constructor.
        pluginManager = new PluginManager(this);
        playerEngine = new BillingManager(this, pluginManager);
        playerEngine.connect(true);
    }

    /**
     * One time settings migration.
     */
    private void migrateSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Removing the old key at the end makes this run only once, because later launches fail
        // this check. For example, "Crossfade" becomes crossfade_criteria=always, "Gapless" sets
        // gaplessAlbums=true, and any other value is dropped without a replacement.
        if (prefs.contains("transition_type")) {
            // Migrate the old transition type to the crossfade and gapless settings.
            String currentValue = prefs.getString("transition_type", "");
            SharedPreferences.Editor editor = prefs.edit();
            if ("Crossfade".equals(currentValue)) {
                editor.putString("crossfade_criteria", "always");
            } else if ("Gapless".equals(currentValue)) {
                editor.putBoolean("gaplessAlbums", true);
            }

            editor.remove("transition_type");
            // commit writes synchronously, so the migrated values are stored before initServices
            // continues.
            editor.commit();
        }
    }

    public WidgetManager getWidgetManager() {
        return widgetManager;
    }

    public BillingManager getPlayerEngine() {
        return playerEngine;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public static void restartActivity(Activity activity) {
        // The current activity is finished first, then relaunched from its own intent so its
        // extras are kept. If there is no intent, or starting it throws, the fallback starts the
        // class from scratch.
        activity.finish();
        boolean success = false;
        try {
            if (activity.getIntent() != null) {
                activity.startActivity(activity.getIntent());
                success = true;
            }
        } catch (Exception ex) {
            // Ignore any exceptions related to restarting the activity.
        }

        if (!success) {
            launchActivity(activity, activity.getClass());
        }
    }

    public static <T extends Activity> void launchActivity(Context context, Class<T> activity) {
        Intent intent = new Intent();
        intent.setClass(context, activity);
        // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance of the target in
        // the task instead of stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static int getPrefInt(Context context, String name, int defaultVal) {
        // These four helpers use a preferences file named after the package, separate from the
        // default preferences read by migrateSettings and applySystemBarSettings. A key written
        // here is therefore not visible there.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getInt(name, defaultVal);
    }

    public static void setPrefInt(Context context, String name, int val) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, val);
        // commit blocks until the value is written, unlike the apply call used in showRatePrompt.
        editor.commit();
    }

    public static String getPrefString(Context context, String name, String defaultVal) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(name, defaultVal);

    }

    public static void setPrefString(Context context, String name, String val) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, val);
        editor.commit();
    }

    public static void log(LogLevel level, String message) {
        logWithThrowable(level, message, null);
    }

    public static void logWithThrowable(LogLevel level, String message, Throwable tr) {
        // When disabled, nothing is logged anywhere, not even to the crash-report breadcrumbs.
        if (loggingEnabled) {
            // Only INFO, WARN and ERROR reach logcat. VERBOSE and DEBUG messages skip logcat but
            // still go to Mint and FirebaseCrash below.
            if (LogLevel.INFO.equals(level)) {
                android.util.Log.i("CarTunes", message, tr);
            } else if (LogLevel.ERROR.equals(level)) {
                android.util.Log.e("CarTunes", message, tr);
            } else if (LogLevel.WARN.equals(level)) {
                android.util.Log.w("CarTunes", message, tr);
            }

            Mint.leaveBreadcrumb(message);
            FirebaseCrash.log(message);
        }
    }

    public static void logFormatted(LogLevel level, String formatString, Object... formatArgs) {
        // String.format throws if the pattern has more placeholders than arguments, so nothing is
        // logged in that case.
        logWithThrowable(level, String.format(formatString, formatArgs), null);
    }

    public static void initMint(Context context) {
        com.splunk.mint.Mint.disableNetworkMonitoring();
        com.splunk.mint.Mint.initAndStartSession(context, "YOUR_MINT_API_KEY");
    }

    public static void logException(Exception e) {
        // Reports to both crash services whether or not loggingEnabled is set.
        Mint.logException(e);
        FirebaseCrash.report(e);
    }

    public static CarTunesApp getInstance(Context context) {
        // Throws ClassCastException if the application context is not a CarTunesApp.
        return (CarTunesApp)context.getApplicationContext();
    }

    public void showToast(int toastText) {
        // This instance overload posts to the main thread, while the static showToast overloads
        // run on the caller's thread.
        showToastOnMainThread(this, toastText);
    }

    public static void showToast(Context context, int toastText) {
        showToast(context, context.getString(toastText));
    }

    public static void showToast(Context context, String toastText) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView = inflater.inflate(R.layout.custom_toast, null);
        TextView textView = (TextView)inflatedView.findViewById(R.id.textView);

        // Messages longer than 16 characters get an 18dip text size. A 20-character message is set
        // to 18dip, while a 16-character one keeps the layout's size.
        if (toastText.length() > 16) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
        textView.setText(toastText);

        final ThemeManager themeManager = ThemeManager.getInstance();
        // ThemeManager may not exist if initServices was skipped, and the toast then keeps the
        // layout's own background and colours. Each theme attribute is applied only when it
        // resolves to a non-null value.
        if (themeManager != null) {
            themeManager.applyToastBackground(inflatedView);
            final Integer innerBackground = themeManager.resolveAttrResourceId(R.attr.toastInnerBackground);
            final Integer textColor = themeManager.resolveColorAttr(R.attr.toastTextColor);
            if (innerBackground != null) {
                textView.setBackgroundResource(innerBackground);
            }
            if (textColor != null) {
                textView.setTextColor(textColor);
            }
        }

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(inflatedView);
        toast.show();
    }

    public static void showToastOnMainThread(final Context context, final int toastText) {
        // Runs this on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Catching here keeps an inflate or theming failure from crashing the main thread.
                // The failure is reported to the crash services instead.
                try {
                    showToast(context, toastText);
                } catch (Exception ex) {
                    logException(ex);
                }
            }
        });
    }

    public static void showAlert(Activity parent, int titleResourceId, int messageResourceId) {
        showAlert(parent, parent.getString(titleResourceId), parent.getString(messageResourceId));
    }

    public static void showAlert(final Activity parent, String title, String message) {
        // The single OK button only dismisses the dialog, and no result is passed back to the
        // caller.
        final AlertDialog dialog = new AlertDialog.Builder(parent).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, parent.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static void showLinkAlert(final Activity activity, int titleResourceId, String message) {
        String title = activity.getString(titleResourceId);
        // getDimension returns pixels as a float, and the cast truncates, so 24.75 becomes 24.
        int padding = (int)activity.getResources().getDimension(R.dimen.dialog_padding);
        TextView tv = new TextView(activity);
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setText(message);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(title);
        alertDialog.setView(tv);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
        // The message view is looked up only after show(), when the dialog's views exist. Any
        // failure here is reported rather than thrown.
        try {
            ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ex) {
            logException(ex);
        }
    }

    @SuppressLint("InlinedApi")
    public static void applySystemBarSettings(Activity context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing, null or empty value falls back to "dim".
		String barSettings = prefs.getString("systemBarSettings", "dim");
		if (barSettings == null || barSettings.isEmpty()) {
			barSettings = "dim";
		}

        View decorView = context.getWindow().getDecorView();
        // "immersive" on API 19 or higher hides both bars. Below 19, "immersive", "dim" or any
        // other value except "normal" only dims the bars on API 14 or higher. "normal" shows them.
        // Below API 14, only "normal" has any effect.
        if ("immersive".equals(barSettings) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Requires KitKat or higher for immersive.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else if (!"normal".equals(barSettings) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else if ("normal".equals(barSettings)) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        // Defaults to true, so the screen stays on until the user turns the option off. The flag
        // is cleared explicitly so that turning it off takes effect on a window that is already
        // open.
        boolean screenOn = prefs.getBoolean("keepScreenOn", true);
        if (screenOn) {
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static boolean hasStoragePermission(Context context) {
        return checkStoragePermission(context);
    }

    public static boolean checkStoragePermission(Context context) {
        // Only READ_EXTERNAL_STORAGE is checked, and the current grant is read on each call.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Activity activity) {
        // Request code 30 must match the check in onPermissionResult, or the restart there never
        // happens.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                30);
    }

    public static void onPermissionResult(Activity activity, int requestCode, int[] grantResults) {
        // Only the first result is read, since one permission is requested. An empty array is
        // treated as denied and nothing happens.
        if (requestCode == 30 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            restartActivity(activity);
        }
    }

    public static void openTwitter(Context context) {
        String twitter_handle = "ExampleDev";
        // The web URL is the default. It is swapped for the Twitter app's own URI scheme only when
        // that app is installed and enabled; a missing package leaves the web intent unchanged.
        Intent twitter_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + twitter_handle));
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.twitter.android", 0);
            if (info.applicationInfo.enabled) {
                twitter_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + twitter_handle));
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // Ignore if app is not found
        }

        // If nothing can handle the intent, startActivity throws ActivityNotFoundException, and
        // that is not caught here.
        context.startActivity(twitter_intent);
    }

    public static void openFacebook(Context context) {
        String fb_page_url = "http://www.facebook.com/ExampleDev";
        String page_id = "1234567890";
        Intent fb_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fb_page_url));
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            if (info.applicationInfo.enabled) {
                // Same pattern as openTwitter: the profile URI with the page id is used only when
                // the Facebook app is installed and enabled.
                fb_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + page_id));
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // Ignore if app is not found
        }

        context.startActivity(fb_intent);
    }

    public static void sendEmail(Context context) {
        String subject = context.getString(R.string.title);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The subject is the app title string, appended to the mailto URI without encoding.
        intent.setData(Uri.parse("mailto:contact@exampledev.example?subject=" + subject));
        context.startActivity(intent);
    }

    public static void rateApp(Context context) {
        String appPackageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        boolean marketFound = false;

        // Among the activities that accept the market URI, the Play Store package is targeted
        // directly by component. The first match wins and the loop stops.
        final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(otherAppActivity.applicationInfo.packageName, otherAppActivity.name);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(componentName);
                context.startActivity(intent);
                marketFound = true;
                break;
            }
        }

        // With no Play Store activity, the web details page opens instead.
        if (!marketFound) {
            Intent otherIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            context.startActivity(otherIntent);
        }
    }

    public static void showRatePrompt(final Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.rate_prompt_title);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.rate_app_prompt, null);
        final CheckBox checkBox = (CheckBox)promptView.findViewById(R.id.reminderCheckbox);
        TextView tv = (TextView)promptView.findViewById(R.id.text);
        tv.setClickable(true);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        alertDialogBuilder.setView(promptView);

        alertDialogBuilder.setPositiveButton(R.string.rate_prompt_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                rateApp(context);
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // The stored flag is the opposite of the checkbox: checked saves false so the
                // prompt may appear again, and unchecked saves true. Choosing the rate button
                // writes nothing.
                editor.putBoolean("blockRatePrompt", !checkBox.isChecked());
                editor.apply();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }
}

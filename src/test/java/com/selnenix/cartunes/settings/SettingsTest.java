/*
 * Tests the settings screen and checks that each stored preference reaches the code that reads it:
 * list summaries, the music folder chooser, purchased plugin entries, main-activity window and
 * drawer behaviour, media-button handling, marquee, full-screen mode, reversed landscape and the
 * playback notification. Preferences are written straight to the default SharedPreferences, and
 * then an activity is built or cycled through pause and resume so the change is read. setUp
 * inserts the songs and grants storage read access before any test runs, and tearDown stops the
 * services that runServices started.
 */
package com.selnenix.cartunes.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.StartScreenshot;
import com.selnenix.cartunes.activities.EqualizerActivity;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.activities.SettingsActivity;
import com.selnenix.cartunes.catalog.BillingClient;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.controls.CircularControlView;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.fragments.SettingsFragment;
import com.selnenix.cartunes.plugins.PluginSettingsActivity;
import com.selnenix.cartunes.remotecontrol.MediaButtonIntentReceiver;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The settings screen and what each setting does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    CarTunesApp app;
    SharedPreferences prefs;
    long[] songs;

    @Before
    public void setUp() throws Exception {
        app = (CarTunesApp) RuntimeEnvironment.getApplication();
        songs = StartScreenshot.addSongs(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("showGettingStarted", false).putLong("lastPopupTime", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() {
        StartScreenshot.stopServices();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    SettingsFragment settings() {
        // Builds a new SettingsActivity on each call, so the fragment reads whatever preferences
        // were committed before the call.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void summariesShowTheStoredValueAndFollowChanges() {
        // Stored before the screen is built, so the first summaries have to come from stored
        // values and not from a later change.
        prefs.edit().putString("screen_rotation_settings", "landscape").putString("bluetoothAutostartSettings", "launch")
                .putString("musicFolder", "/music").commit();
        SettingsFragment settings = settings();
        ListPreference rotation = (ListPreference) settings.findPreference("screen_rotation_settings");
        ListPreference bluetooth = (ListPreference) settings.findPreference("bluetoothAutostartSettings");
        // Summaries show the entry label for the stored value: "landscape" appears as "Landscape"
        // and "launch" as "Open app".
        assertEquals("Landscape", rotation.getSummary());
        assertEquals("Open app", bluetooth.getSummary());
        assertEquals("/music", settings.findPreference("musicFolderButton").getSummary());
        // setValue stores the value and fires the change listener; the summaries are checked only
        // after idle() lets that work run.
        rotation.setValue("portrait");
        bluetooth.setValue("play");
        idle();
        assertEquals("Portrait", rotation.getSummary());
        assertEquals("Play", bluetooth.getSummary());
    }

    @Test
    public void musicFolderButtonClearsOrChoosesTheFolder() {
        prefs.edit().putString("musicFolder", "/music").commit();
        SettingsFragment settings = settings();
        Preference button = settings.findPreference("musicFolderButton");
        // With a folder stored, the first click on the button removes the key and blanks the
        // summary; the second click, with no folder stored, opens the directory chooser.
        settings.getPreferenceScreen().onItemClick(null, null, button.getOrder() + 1, 0);
        idle();
        assertFalse(prefs.contains("musicFolder"));
        assertEquals("", button.getSummary());

        settings.getPreferenceScreen().onItemClick(null, null, button.getOrder() + 1, 0);
        idle();
        DirectoryChooserFragment chooser = null;
        // The chooser is found by type among the fragment manager's fragments; if none were added,
        // chooser stays null and the next line fails.
        for (Fragment f : settings.getFragmentManager().getFragments()) {
            if (f instanceof DirectoryChooserFragment) chooser = (DirectoryChooserFragment) f;
        }
        // Whatever folder the chooser shows is confirmed and must be saved as musicFolder and
        // shown as the button's summary.
        String shown = ((TextView) chooser.getView().findViewById(net.rdrei.android.dirchooser.R.id.txtvSelectedFolder)).getText().toString();
        chooser.getView().findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        idle();
        assertEquals(shown, prefs.getString("musicFolder", null));
        assertEquals(shown, button.getSummary());
    }

    @Test
    public void ownedPluginEntriesOpenTheirSettingsWithAnOnOffSwitch() {
        BillingClient.recordPurchaseForTest(app, PluginItem.Equalizer.getKey());
        BillingClient.recordPurchaseForTest(app, PluginItem.Crossfade.getKey());
        // The engine is refreshed after the purchases are recorded, so the settings screen built
        // below lists both plugins as owned.
        app.getPlayerEngine().refresh();
        idle();
        SettingsFragment settings = settings();
        Preference eq = settings.findPreference(PluginItem.Equalizer.getPrefsKey());
        // The click listener is called directly, and the activity it starts is taken from the
        // settings activity's shadow.
        eq.getOnPreferenceClickListener().onPreferenceClick(eq);
        assertEquals(EqualizerActivity.class.getName(),
                shadowOf(settings.getActivity()).getNextStartedActivity().getComponent().getClassName());

        Preference entry = settings.findPreference(PluginItem.Crossfade.getPrefsKey());
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        // The plugin settings activity is built from the exact intent the entry started, so it
        // gets the entry's extras.
        PreferenceScreen screen = Robolectric.buildActivity(PluginSettingsActivity.class,
                shadowOf(settings.getActivity()).getNextStartedActivity()).setup().get().getPreferenceScreen();
        SwitchPreference on = (SwitchPreference) screen.getPreference(0);
        assertFalse(on.isChecked());
        // Each click on position 0 flips the switch, and the plugin manager's enabled state must
        // follow it in both directions.
        screen.onItemClick(null, null, 0, 0);
        assertTrue(on.isChecked() && app.getPluginManager().isPluginEnabled(PluginItem.Crossfade));
        screen.onItemClick(null, null, 0, 0);
        assertFalse(on.isChecked() || app.getPluginManager().isPluginEnabled(PluginItem.Crossfade));
    }

    @Test
    public void rotationSystemBarsScreenOnAndDrawerSwipeApplyOnResume() {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        StartScreenshot.runServices(app);
        MainActivity main = ctl.get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // With no drawer setting stored, swiping open the start drawer is allowed.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        prefs.edit().putString("screen_rotation_settings", "landscape").putString("systemBarSettings", "immersive")
                .putBoolean("keepScreenOn", false).putBoolean("drawerSwipeEnabled", false).commit();
        // The new values are committed while the activity runs, and the assertions expect them to
        // take effect after a pause, a resume and regained window focus, with no restart.
        ctl.pause().resume().windowFocusChanged(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // Immersive mode is checked through the sticky flag bit on the decor view's system UI
        // visibility.
        assertNotEquals(0, main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));

        prefs.edit().putString("screen_rotation_settings", "portrait").putString("systemBarSettings", "normal")
                .putBoolean("keepScreenOn", true).putBoolean("drawerSwipeEnabled", true).commit();
        ctl.pause().resume().windowFocusChanged(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(0, main.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        assertNotEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        // Drives the activity to destroyed so it does not outlive the test.
        ctl.pause().stop().destroy();
    }

    @Test
    public void otherPreferencesReachTheirReaders() {
        // Media buttons act on key down, or on key up when so set
        Intent down = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        Intent up = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
        // Clears earlier service starts so each getNextStartedService below sees only what its own
        // onReceive started; each call also consumes the intent it returns.
        shadowOf(app).clearStartedServices();
        new MediaButtonIntentReceiver().onReceive(app, down);
        assertNotNull(shadowOf(app).getNextStartedService());
        prefs.edit().putBoolean("bluetoothButtonUp", true).commit();
        new MediaButtonIntentReceiver().onReceive(app, down);
        // With bluetoothButtonUp set, a key-down event starts nothing, and only the matching
        // key-up starts the service.
        assertNull(shadowOf(app).getNextStartedService());
        new MediaButtonIntentReceiver().onReceive(app, up);
        assertNotNull(shadowOf(app).getNextStartedService());

        // Marquee
        prefs.edit().putBoolean("marqueeAnimationEnabled", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        StartScreenshot.runServices(app);
        // A repeat limit of -1 makes TextView's marquee scroll without end.
        assertEquals(-1, ((TextView) main.findViewById(R.id.trackname)).getMarqueeRepeatLimit());
    }

    @Test
    @Config(qualifiers = "land")
    public void customNotificationFullScreenAndReversedLandscapeReachTheirReaders() {
        prefs.edit().putBoolean("reversedLandscape", true).putBoolean("fullScreenMode", true).commit();
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        StartScreenshot.runServices(app);
        MainActivity main = ctl.get();
        View controls = main.findViewById(R.id.landscapeControlsContainer);
        // With reversed landscape on, the controls container is the first child of its parent;
        // with it off it becomes the last.
        assertEquals(0, ((ViewGroup) controls.getParent()).indexOfChild(controls));
        main.getController().playList(app, songs, 0);
        idle();
        CircularControlView ring = (CircularControlView) main.findViewById(R.id.customControl);
        // Full-screen mode on the ring is only checked after playback has started.
        assertTrue(ring.isFullScreenActive());

        // The notification is the custom layout, or the media style once that is off
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The player posts its notification under id 333; with the default setting its content
        // view is the custom layout.
        assertEquals(R.layout.notification_layout, shadowOf(nm).getNotification(333).contentView.getLayoutId());
        prefs.edit().putBoolean("useCustomNotification", false).commit();
        // Turning the custom notification off takes effect without restarting anything: after
        // idling, the reposted notification has no custom view and uses the media style template.
        idle();
        Notification n = shadowOf(nm).getNotification(333);
        assertNull(n.contentView);
        assertEquals(Notification.MediaStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));

        ctl.pause();
        prefs.edit().putBoolean("reversedLandscape", false).putBoolean("fullScreenMode", false).commit();
        // The activity is stopped and started again after the prefs change, so both settings are
        // read again and each returns to its off state.
        ctl.stop().start().resume();
        assertFalse(ring.isFullScreenActive());
        assertEquals(((ViewGroup) controls.getParent()).getChildCount() - 1, ((ViewGroup) controls.getParent()).indexOfChild(controls));
        ctl.pause().stop().destroy();
    }
}

/*
 * Checks the help pager, the music chooser and the app's outbound links under Robolectric. idle()
 * runs due main-looper tasks. tracks() waits for the chooser's list to load, then measures and
 * lays it out at 480 × 1600 so that rows have view holders that can be clicked. The link test
 * installs packages and resolve infos in the shadow package manager. It reads each started
 * activity from host through next().
 */
package com.selnenix.cartunes.help;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.StartScreenshot;
import com.selnenix.cartunes.activities.HelpActivity;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.activities.MusicChooser;
import com.selnenix.cartunes.adapters.TrackPickerAdapter;
import com.selnenix.cartunes.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Help, the music chooser and the links. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    CarTunesApp app;

    @Before
    public void setUp() {
        app = (CarTunesApp) RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void helpHasThreePagesWithIndicatorAndCloseReturnsToMain() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
        RadioGroup indicator = (RadioGroup) help.findViewById(R.id.radioGroup);
        // Three pages; the radio group follows the selected page, starting on the first.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(R.id.help_page1, indicator.getCheckedRadioButtonId());
        pager.setCurrentItem(2);
        idle();
        assertEquals(R.id.help_page3, indicator.getCheckedRadioButtonId());
        // Close starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP set, which the last assert
        // checks.
        help.clickClose(null);
        Intent main = shadowOf(help).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotEquals(0, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    RecyclerView tracks(MusicChooser chooser) throws InterruptedException {
        RecyclerView list = (RecyclerView) chooser.findViewById(R.id.recyclerview);
        // Polls up to 100 × 20 ms = 2 s until the adapter has items and the looper is idle; a
        // filter matching nothing waits the full 2 s.
        for (int i = 0; i < 100 && (list.getAdapter().getItemCount() == 0 || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            Thread.sleep(20);
            idle();
        }
        // Robolectric does no layout on its own, and rows that were never laid out have no view
        // holder to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    @Test
    public void musicChooserListsFiltersPreviewsAndReturnsTheUri() throws Exception {
        // Later asserts map songs[0] to "Open Road" and songs[1] to the "night" match.
        long[] songs = StartScreenshot.addSongs(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
        // Resolving through the package manager checks that the manifest routes audio GET_CONTENT
        // to MusicChooser.
        ResolveInfo chooserInfo = app.getPackageManager().resolveActivity(pick, 0);
        assertEquals(MusicChooser.class.getName(), chooserInfo.activityInfo.name);
        MusicChooser chooser = Robolectric.buildActivity(MusicChooser.class, pick).setup().get();
        assertEquals(3, tracks(chooser).getAdapter().getItemCount());

        ((EditText) chooser.findViewById(R.id.search_text)).setText("road");
        // Gives the text filter time to start before tracks() polls for the new result.
        Thread.sleep(50);
        assertEquals(2, tracks(chooser).getAdapter().getItemCount()); // "Open Road", and "Homeward" on Back Roads
        // OK stays disabled until a row is picked.
        assertFalse(chooser.findViewById(R.id.ok).isEnabled());
        tracks(chooser).findViewHolderForAdapterPosition(1).itemView.performClick(); // "Open Road"
        // Tapping a row both selects it and starts a preview.
        assertTrue(chooser.isPlaying());
        // The selection line under the list, not a row with the same ids, shows the pick.
        View line = chooser.findViewById(R.id.selection);
        assertEquals("Open Road", ((TextView) line.findViewById(R.id.line1)).getText().toString());
        assertEquals("The Drivers", ((TextView) line.findViewById(R.id.line2)).getText().toString());
        assertEquals(View.VISIBLE, tracks(chooser).findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.play_indicator).getVisibility());
        chooser.findViewById(R.id.ok).performClick();
        ShadowActivity shadow = shadowOf(chooser);
        // OK finishes with the content URI of the pick and ends the preview.
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs[0]),
                shadow.getResultIntent().getData());
        assertFalse(chooser.isPlaying());

        chooser = Robolectric.buildActivity(MusicChooser.class, pick).setup().get();
        tracks(chooser).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Cancel finishes with RESULT_CANCELED and no result intent, even after a row was tapped.
        chooser.findViewById(R.id.cancel).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        assertNull(shadowOf(chooser).getResultIntent());

        // PICK from a track list: a row tapped after the list lost its cursor (loader reset) clears the pick.
        Intent pickList = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        pickList.setDataAndType(pickList.getData(), pickList.resolveType(app)); // as Android does on start
        assertEquals(MusicChooser.class.getName(), app.getPackageManager().resolveActivity(pickList, 0).activityInfo.name);
        chooser = Robolectric.buildActivity(MusicChooser.class, pickList).setup().get();
        RecyclerView list = tracks(chooser);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        row.performClick();
        assertTrue(chooser.isPlaying());
        ((TrackPickerAdapter) list.getAdapter()).swapCursor(null);
        // With no cursor, the tap stops the preview and leaves OK disabled.
        row.performClick();
        assertFalse(chooser.isPlaying());
        assertFalse(chooser.findViewById(R.id.ok).isEnabled());
        ((EditText) chooser.findViewById(R.id.search_text)).setText("night");
        Thread.sleep(50);
        // With the "night" filter, row 0 is songs[1], which OK returns.
        tracks(chooser).findViewHolderForAdapterPosition(0).itemView.performClick();
        chooser.findViewById(R.id.ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs[1]),
                shadowOf(chooser).getResultIntent().getData());
    }

    /**
     * Only the enabled flag differs between calls, so the link code's choice can be checked
     * against both states of a package.
     */
    void install(String packageName, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    Activity host;

    Uri next() {
        // Takes and removes the next started activity; if none was started, getData() fails on
        // null.
        return shadowOf(host).getNextStartedActivity().getData();
    }

    @Test
    public void linksUseTheInstalledAppsOrTheWeb() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        install("com.twitter.android", true);
        // The package openFacebook looks for is installed but disabled, so the link falls back to
        // the web host.
        install("com.facebook.katana", false);
        CarTunesApp.openTwitter(host);
        assertEquals("twitter", next().getScheme());
        CarTunesApp.openFacebook(host);
        assertEquals("www.facebook.com", next().getHost());
        install("com.facebook.katana", true);
        CarTunesApp.openFacebook(host);
        assertEquals("fb", next().getScheme());

        CarTunesApp.sendEmail(host);
        Uri mail = next();
        assertEquals("mailto", mail.getScheme());
        // The mail URI ends with a subject equal to the app's title string.
        assertTrue(mail.toString().endsWith("subject=" + app.getString(R.string.title)));

        CarTunesApp.rateApp(host);
        // With no app resolving the market URI, rating opens the web store host.
        assertEquals("play.google.com", next().getHost());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "Store";
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())), store);
        CarTunesApp.rateApp(host);
        Intent rate = shadowOf(host).getNextStartedActivity();
        assertEquals("market", rate.getData().getScheme());
        assertEquals("com.android.vending", rate.getComponent().getPackageName());
    }
}

/*
 * Drives MainActivity from its launch intents under Robolectric and checks what each screen
 * element does. setUp adds the three StartScreenshot songs. Each test then prepares preferences
 * and permissions with grant or returning, builds the activity through start, which also creates
 * the playback service, and often queues the songs with startPlaying. player() reports playback
 * state, nextActivity and idle read started intents and flush the main looper, and tearDown
 * destroys both the activity and the service so the static service field is clear for the next
 * test.
 */
package com.selnenix.cartunes.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.StartScreenshot;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.catalog.ThemeCatalog;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.controls.CircularControlView;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.fragments.CircularPlayerFragment;
import com.selnenix.cartunes.fragments.TrackListFragment;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.view.StrokedTextView;
import com.selnenix.cartunes.view.TrackTextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start screen's jobs, each from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    CarTunesApp app;
    SharedPreferences prefs;
    long[] songs;
    /**
     * Set by start; tearDown uses it to take the activity through pause, stop and destroy.
     */
    ActivityController<MainActivity> ctl;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = (CarTunesApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Every test gets the same three songs; songs[i] holds their media store ids in SONGS
        // order.
        songs = StartScreenshot.addSongs(app);
    }

    @After
    public void tearDown() {
        // Null when a test never started the activity.
        if (ctl != null) ctl.pause().stop().destroy();
        // Clears the static service so the next test's runServices creates a fresh one.
        StartScreenshot.stopServices();
    }

    static void idle() {
        // Runs every task already due on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A returning user: storage granted, no prompt due today. */
    void returning() {
        grant();
        // showGettingStarted false skips the HelpActivity launch that firstRunOpensGettingStarted
        // expects.
        prefs.edit().putBoolean("showGettingStarted", false)
                .putLong("lastPopupTime", System.currentTimeMillis()).commit();
    }

    Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and first layout; services it
        // asked for are created only afterwards, by runServices.
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = ctl.get();
        StartScreenshot.runServices(app);
        return activity;
    }

    ServiceController player() {
        return activity.getController();
    }

    /** Starts as a returning user and queues the songs from the first. */
    void startPlaying() {
        returning();
        start(launcher());
        // Queues all three songs starting at index 0, so songs[0] is the current track.
        player().playList(app, songs, 0);
        idle();
    }

    String nextActivity() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Gives the class name when the intent names a component, and otherwise its data URI as
        // text, e.g. a mailto: address; null when nothing was started.
        return intent == null ? null : intent.getComponent() != null
                ? intent.getComponent().getClassName() : intent.getData().toString();
    }

    void click(int id) {
        // performClick returns true only when a click listener ran, so this also asserts that the
        // view is wired.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    // ---- 1. Start
    @Test
    public void startShowsCircularPlayerToolbarAndDrawer() {
        // A value under the old transition_type key; app.onCreate must turn Crossfade into
        // crossfade_criteria "always" and remove the old key.
        prefs.edit().putString("transition_type", "Crossfade").commit();
        app.onCreate();
        assertEquals("always", prefs.getString("crossfade_criteria", null));
        assertFalse(prefs.contains("transition_type"));
        returning();
        start(launcher());
        assertNotNull(ThemeManager.getInstance());
        assertNotNull(app.getWidgetManager());
        assertNotNull(app.getPluginManager());
        assertNotNull(app.getPlayerEngine());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.controls_container)
                instanceof CircularPlayerFragment);
        assertTrue(activity.findViewById(R.id.customControl).isShown());
        assertNotNull(activity.getSupportActionBar());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.my_toolbar);
        // Clicks every ImageButton child, which includes the navigation button that should open
        // the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        // the drawer slides in frame by frame as the window draws
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888));
        // Twenty 50 ms steps give the open animation one second, with a frame drawn after each
        // step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // The controller is connected once start has run the services.
        assertTrue(player().isConnected());
    }

    @Test
    public void otherFlavourPlayersRunInTheControlsContainer() {
        startPlaying();
        // Each player is swapped into the same container in turn and must show the first queued
        // song's title.
        for (Fragment player : new Fragment[] {
                new com.selnenix.cartunes.fragments.PagerPlayerFragment(),
                new com.selnenix.cartunes.fragments.ControlCastFragment()}) {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.controls_container, player).commitNow();
            idle();
            assertTrue(player.getView().isShown());
            assertEquals(StartScreenshot.SONGS[0][0], ((android.widget.TextView)
                    player.getView().findViewById(R.id.trackname)).getText().toString());
        }
    }

    // ---- 2. First run
    @Test
    public void firstRunOpensGettingStarted() {
        grant();
        // Without returning(), showGettingStarted is unset, so the launch opens HelpActivity and
        // stores false.
        start(launcher());
        assertEquals(HelpActivity.class.getName(), nextActivity());
        assertFalse(prefs.getBoolean("showGettingStarted", true));
    }

    @Test
    public void withoutStorageItAsksAndShowsThePermissionScreenOnce() {
        prefs.edit().putBoolean("showGettingStarted", false).commit();
        start(launcher());
        // 30 is the request code the activity uses for the storage permission; the same code is
        // fed back below.
        assertEquals(30, shadowOf(activity).getLastRequestedPermission().requestCode);
        // refused: the screen stays, one copy however often the activity resumes
        activity.onRequestPermissionsResult(30, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Resuming again must not add a second permission screen to the content view.
        ctl.pause().resume();
        idle();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content)).getChildCount());
        Object refused = shadowOf(activity).getLastRequestedPermission();
        click(R.id.grantButton);
        // A new request object shows that the grant button asked again.
        assertNotSame(refused, shadowOf(activity).getLastRequestedPermission());
        grant();
        activity.onRequestPermissionsResult(30, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted, the activity finishes and relaunches itself.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextActivity());
    }

    // ---- 3. The ring
    CircularControlView ring() {
        return (CircularControlView) activity.findViewById(R.id.customControl);
    }

    /** Taps the ring at the middle of segment i (0 = right, counter-clockwise by 45 degrees). */
    void tapSegment(int i) throws InterruptedException {
        CircularControlView ring = ring();
        // r is 78% of the ring's radius, and i steps 45 degrees counter-clockwise from the right.
        // For i = 2 on a 400 px ring, r = 156 and the tap lands at (200, 44), straight above the
        // centre.
        double r = ring.getWidth() / 2.0 * 0.78, th = Math.toRadians(45 * i);
        // Screen y grows downward, so the sine term is subtracted to turn counter-clockwise.
        touch((float) (ring.getWidth() / 2.0 + r * Math.cos(th)), (float) (ring.getHeight() / 2.0 - r * Math.sin(th)), 0);
    }

    void touch(float x, float y, long holdMs) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // Down and up share downTime t; the up carries the current uptime so the gesture spans the
        // hold.
        ring().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(holdMs); // the listener times the hold by the wall clock
        // Advances the looper past the hold so any delayed long-press callback comes due before
        // the up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs + 10));
        ring().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void ringSegmentsDoWhatTheirIconsShow() throws InterruptedException {
        startPlaying();
        // A zero width would put every tap at the centre instead of on a segment.
        assertTrue(ring().getWidth() > 0);
        assertTrue(player().isPlaying());
        tapSegment(2); // play/pause
        assertFalse(player().isPlaying());
        tapSegment(2);
        assertTrue(player().isPlaying());
        tapSegment(0); // next
        assertEquals(songs[1], player().getCurrentTrackId());
        tapSegment(4); // previous
        assertEquals(songs[0], player().getCurrentTrackId());
        int repeat = player().getRepeatMode();
        tapSegment(3); // repeat
        assertNotEquals(repeat, player().getRepeatMode());
        tapSegment(5); // shuffle
        // Segment 5 sets shuffle mode 1, and segment 1 below sets mode 2.
        assertEquals(1, player().getShuffleMode());
        tapSegment(1); // infinite playlist
        assertEquals(2, player().getShuffleMode());
        tapSegment(7); // queue
        assertEquals(TrackListActivity.class.getName(), nextActivity());

        // Registering a resolver for the speech intent lets the voice segment find a recognizer.
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new android.content.pm.ActivityInfo();
        recognizer.activityInfo.packageName = "speech";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(speech, recognizer);
        ctl.pause().stop().start().resume(); // the fragment reads voice support on start
        idle();
        tapSegment(6); // voice
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /** Greyed ring icons stand apart from the default art behind the ring and from active icons. */
    @Test
    public void greyedRingIconsShowOverTheDefaultArtInEachTheme() {
        android.graphics.Bitmap art = AlbumArtUtils.getDefaultArt(app);
        // Samples the default art at the horizontal centre, one eighth of the way down, as the
        // backdrop behind the ring.
        int back = art.getPixel(art.getWidth() / 2, art.getHeight() / 8);
        List<Integer> styles = new ArrayList<>(Arrays.asList(R.style.Theme_CarTunes_Default));
        // The default theme plus every catalog theme; each is applied to a fresh Theme so
        // attributes don't carry over between them.
        for (ThemeCatalog.Theme theme : ThemeCatalog.Theme.values()) styles.add(theme.getStyleRes());
        for (int style : styles) {
            android.content.res.Resources.Theme theme = app.getResources().newTheme();
            theme.applyStyle(style, true);
            android.util.TypedValue greyed = new android.util.TypedValue(), active = new android.util.TypedValue();
            theme.resolveAttribute(R.attr.playerIconDisabled, greyed, true);
            theme.resolveAttribute(R.attr.playerIconNormal, active, true);
            String name = app.getResources().getResourceEntryName(style);
            // The style's resource name labels a failing assert.
            assertTrue(name, apart(greyed.data, back) && apart(greyed.data, active.data));
        }
    }

    static boolean apart(int a, int b) {
        int most = 0;
        // Compares the blue, green and red bytes (shifts 0, 8, 16) and ignores alpha; colours
        // count as apart when any one channel differs by at least 0x30 (48). Example: 0xFF808080
        // and 0xFF8080B0 differ by 0x30 in blue, so they are apart.
        for (int shift = 0; shift < 24; shift += 8) most = Math.max(most, Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)));
        return most >= 0x30;
    }

    @Test
    public void seekBarSeeksAndLongPressTogglesFullScreenArt() throws InterruptedException {
        startPlaying();
        SeekBar bar = (SeekBar) activity.findViewById(android.R.id.progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // Progress 500 must seek to about 1500 ms, half of the 3000 ms track, within 200 ms.
        listener.onProgressChanged(bar, 500, true);
        listener.onStopTrackingTouch(bar);
        idle();
        assertEquals(1500, player().getPosition(), 200);

        CircularControlView ring = ring();
        // A 1700 ms hold at the centre switches full-screen art on; the same hold again switches
        // it off.
        touch(ring.getWidth() / 2f, ring.getHeight() / 2f, 1700);
        assertTrue(ring.isFullScreenActive());
        touch(ring.getWidth() / 2f, ring.getHeight() / 2f, 1700);
        assertFalse(ring.isFullScreenActive());
    }

    @Test
    public void ringTakesAFirstAlbumBeforeItHasBounds() {
        // Passes if setting art on a view that was never measured or laid out throws nothing.
        new CircularControlView(app).setAlbum(AlbumArtUtils.getDefaultArt(app)); // not just resumed
    }

    /** Track lines of a layout without the optional album line. */
    @Test
    public void trackLinesKeepStateColorsAndOpenListsAfterADrag() {
        startPlaying();
        // Builds a layout with only artist and title lines, to check that TrackTextHolder copes
        // without an album line.
        android.widget.LinearLayout lines = new android.widget.LinearLayout(activity);
        StrokedTextView artist = new StrokedTextView(activity), title = new StrokedTextView(activity);
        artist.setId(R.id.artistname);
        title.setId(R.id.trackname);
        lines.addView(artist);
        lines.addView(title);
        new TrackTextHolder(activity, lines).showTrack(player().getCurrentTrack());
        title.setSingleLine();
        title.setText("A title far longer than the twenty pixels that this line is given on the screen");
        title.measure(0, 0);
        // A 20 px wide line makes the single-line title overflow before it is drawn.
        title.layout(0, 0, 20, 20);
        // Red when pressed and blue otherwise; pressing after a draw must still switch the colour
        // to red.
        title.setTextColor(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.RED, Color.BLUE}));
        title.draw(new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        title.setPressed(true);
        assertEquals(Color.RED, title.getCurrentTextColor());
        title.setPressed(false);

        // Tapping the title opens the album list, and tapping the artist line opens the artist
        // list.
        title.performClick();
        assertEquals(MediaLibraryActivity.TrackListType.Album,
                shadowOf(activity).getNextStartedActivity().getSerializableExtra("track_list_type"));
        long t = SystemClock.uptimeMillis();
        // Each row is an action and an x, all at y 10 and event time t; the finger goes down at x
        // 15 and moves left to -40, so the up ends a drag.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 15}, {MotionEvent.ACTION_MOVE, -30}, {MotionEvent.ACTION_MOVE, -40}, {MotionEvent.ACTION_UP, -40}}) {
            title.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], 10, 0));
        }
        assertNull(shadowOf(activity).getNextStartedActivity()); // the drag's end is no tap
        artist.performClick();
        assertEquals(MediaLibraryActivity.TrackListType.Artist,
                shadowOf(activity).getNextStartedActivity().getSerializableExtra("track_list_type"));
    }

    @Test
    public void tappingArtistOrAlbumOpensItsTrackList() {
        startPlaying();
        click(R.id.artistname);
        Intent artist = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackListActivity.class.getName(), artist.getComponent().getClassName());
        // Only checks that the extras mention song 0's artist, not which key holds it.
        assertTrue(artist.getExtras().toString().contains(StartScreenshot.SONGS[0][1]));
        click(R.id.albumname);
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrackListActivity.class.getName(), album.getComponent().getClassName());
        assertTrue(album.getExtras().toString().contains(StartScreenshot.SONGS[0][2]));
    }

    // ---- 4. The player menu
    MenuItem menuItem(int id) {
        // The options menu exists only once the activity has created it.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        MenuItem found = menu.findItem(id);
        assertNotNull("menu item " + id, found);
        return found;
    }

    void select(MenuItem item) {
        // Goes through the activity's menu handling, as a real options-panel selection would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    int playlistSize(long playlist) {
        // Counts the member rows of one playlist through the Members URI.
        try (Cursor c = app.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlist), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void playerMenuAddsToPlaylistsSetsRingtoneAndDeletes() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Favourites");
        // Inserted before start so that the playlist menu lists it.
        long existing = ContentUris.parseId(app.getContentResolver()
                .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        startPlaying();
        // Rebuilds the options menu after playback has started.
        activity.invalidateOptionsMenu();
        idle();

        select(menuItem(3)); // the existing playlist
        // The current song, songs[0], is the one added.
        assertEquals(1, playlistSize(existing));

        select(menuItem(4)); // new playlist
        DialogFragment name = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CreatePlaylistDialog");
        ((EditText) name.getDialog().findViewById(R.id.playlistName)).setText("Road Trip");
        name.getDialog().findViewById(R.id.save).performClick();
        idle();
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "name=?", new String[] {"Road Trip"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, playlistSize(c.getLong(0)));
        }

        select(menuItem(5)); // ringtone
        Uri ringtone = android.media.RingtoneManager.getActualDefaultRingtoneUri(app,
                android.media.RingtoneManager.TYPE_RINGTONE);
        // The default ringtone now points at the current song's row.
        assertEquals(songs[0], ContentUris.parseId(ringtone));

        select(menuItem(10)); // delete, then confirm
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DeleteItemsDialog");
        confirm.getDialog().findViewById(R.id.delete).performClick();
        idle();
        try (Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs[0]), null, null, null, null)) {
            // Deleting after confirmation removes the current song's media store row.
            assertEquals(0, c.getCount());
        }
    }

    // ---- 5. The drawer
    @Test
    public void drawerOpensScreensAndSendsIntents() {
        returning();
        start(launcher());
        // ids[i] must open screens[i].
        int[] ids = {R.id.drawer_action_library, R.id.drawer_action_market, R.id.drawer_action_settings,
                R.id.drawer_action_help};
        Class<?>[] screens = {MediaLibraryActivity.class, MarketActivity.class, SettingsActivity.class,
                HelpActivity.class};
        for (int i = 0; i < ids.length; i++) {
            click(ids[i]);
            assertEquals(screens[i].getName(), nextActivity());
        }
        click(R.id.drawer_action_twitter);
        // The social and email entries start intents with no component, so nextActivity returns
        // their URIs.
        assertTrue(nextActivity().contains("twitter.com"));
        click(R.id.drawer_action_facebook);
        assertTrue(nextActivity().contains("facebook.com"));
        click(R.id.drawer_action_email);
        assertTrue(nextActivity().startsWith("mailto:"));

        ViewGroup plugins = (ViewGroup) activity.findViewById(R.id.drawer_plugins_container);
        // One drawer child for each selectable plugin in the engine's catalog.
        assertEquals(app.getPlayerEngine().getCatalog().getSelectablePlugins().size(), plugins.getChildCount());
    }

    // ---- 6. The options menu
    @Test
    public void optionsMenuSearchRecentChangesAndExit() {
        startPlaying();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_search));
        assertEquals(SearchActivity.class.getName(), nextActivity());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_recent_changes));
        assertEquals(RecentChangesActivity.class.getName(), nextActivity());
        RecentChangesActivity changes = Robolectric.buildActivity(RecentChangesActivity.class).setup().get();
        // RecentChangesActivity's content is a scroll container whose first child shows the recent
        // changes text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) changes.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(changes.getString(R.string.recent_changes_text), ((TextView) scroll.getChildAt(0)).getText().toString());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_exit));
        idle();
        assertFalse(player().isPlaying());
        // Exit stops the service as well as playback, and also finishes the activity.
        assertEquals(MediaPlaybackService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // ---- 7. Incoming intents
    @Test
    public void viewIntentPlaysTheAudioUriOnce() {
        returning();
        // ACTION_VIEW on song 2's row URI, aimed explicitly at MainActivity.
        start(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs[2])).setClass(app, MainActivity.class));
        assertTrue(player().isPlaying());
        assertEquals(songs[2], player().getCurrentTrackId());
        // Recreated, as on a rotation, the activity leaves the list played since alone.
        player().playList(app, songs, 0);
        idle();
        ctl.recreate();
        activity = ctl.get();
        idle();
        assertEquals(songs[0], player().getCurrentTrackId());
    }

    @Test
    public void autoshuffleStartsTheInfinitePlaylistAndAutoplayPlays() {
        returning();
        // The extra is the string "true"; it sets shuffle mode 2, the same infinite playlist mode
        // the ring's segment 1 sets.
        start(new Intent(app, MainActivity.class).putExtra("autoshuffle", "true"));
        assertEquals(2, player().getShuffleMode());
        player().pause();
        // Delivered through newIntent to the running activity; the autoplay action restarts paused
        // playback.
        ctl.newIntent(new Intent("cartunes.autoplay.action").setClass(app, MainActivity.class));
        idle();
        assertTrue(player().isPlaying());
    }

    @Test
    public void mediaSearchQueryPlaysItsMatch() {
        returning();
        start(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(SearchManager.QUERY, StartScreenshot.SONGS[1][0]).setClass(app, MainActivity.class));
        assertTrue(player().isPlaying());
        assertEquals(songs[1], player().getCurrentTrackId());
    }

    // ---- 8. The rate prompt
    AlertDialog ratePrompt() {
        grant();
        // Getting-started is off and a recentChangesVersion is stored before start; with these
        // set, the launch shows the rate prompt.
        prefs.edit().putBoolean("showGettingStarted", false).putInt("recentChangesVersion", 59).commit();
        CarTunesApp.ratePromptAllowed = true; // set by a visit to the market
        app.getPlayerEngine().refresh();
        idle();
        start(launcher());
        // The latest alert dialog shown during start is taken as the prompt.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void rateOpensTheStore() {
        ratePrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String store = nextActivity();
        // The started intent's URI must name this package as a store details page.
        assertTrue(store, store.contains("details?id=" + app.getPackageName()));
    }

    @Test
    public void dismissStoresTheCheckbox() {
        AlertDialog dialog = ratePrompt();
        ((CheckBox) dialog.findViewById(R.id.reminderCheckbox)).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("blockRatePrompt", false));
    }

    // ---- 9. Split screen
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void largeLandscapeShowsTheQueueBesideThePlayerOnceAfterRecreate() {
        startPlaying();
        assertTrue(activity.findViewById(R.id.controls_container).isShown());
        RecyclerView queue = (RecyclerView) activity.findViewById(R.id.right_panel).findViewById(R.id.recyclerview);
        assertTrue(queue.isShown());
        for (int i = 0; i < 300 && queue.getAdapter().getItemCount() == 0; i++) { // loaders run on their own threads
            // At most 300 rounds of 10 ms, about 3 s, before the count check below fails.
            idle();
            SystemClock.sleep(10);
        }
        assertEquals(player().getPlaylistSize(), queue.getAdapter().getItemCount());
        queue.measure(0, 0);
        // Laying out at 600 × 600 creates the row views so the first one can be read.
        queue.layout(0, 0, 600, 600);
        assertEquals(StartScreenshot.SONGS[0][0], ((android.widget.TextView)
                queue.getChildAt(0).findViewById(R.id.line1)).getText().toString());
        ctl.recreate();
        activity = ctl.get();
        idle();
        // Counts TrackListFragments in the right panel; recreating must restore the one already
        // there, not add another.
        int panels = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof TrackListFragment && f.getId() == R.id.right_panel) panels++;
        assertEquals(1, panels);
    }
}

/*
 * Tests plugin features: each plugin is refused until own() records a purchase and refreshes the
 * catalog, and is then turned on through the drawer switch, the Settings entry or PluginManager.
 * The tests cover Last.fm login and scrobbling against the test's LastFmServer, the sleep timer,
 * and crossfade and gapless transitions timed by the looper clock. They also cover the cast HTTP
 * server, album art lookup, and the equalizer through shadows that act as a device equalizer.
 * setUp clears the static AlbumArtCache and stores the server's URL as "lastfm_url". play() starts
 * the playback service on the StartScreenshot songs, and tearDown destroys that service, stops the
 * server and clears the cache again.
 */
package com.selnenix.cartunes.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.EqualizerActivity;
import com.selnenix.cartunes.activities.SettingsActivity;
import com.selnenix.cartunes.catalog.BillingClient;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ThemeCatalog.PluginItem;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.lastfm.LastFmServer;
import com.selnenix.cartunes.StartScreenshot;
import com.selnenix.cartunes.albumart.AlbumArtCache;
import com.selnenix.cartunes.albumart.AlbumArtDatabaseManager;
import com.selnenix.cartunes.albumart.AlbumArtListener;
import com.selnenix.cartunes.engine.DecoderManagerNative;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.PlaybackEngine;
import com.selnenix.cartunes.search.MatchType;
import com.selnenix.cartunes.search.VoiceSearcher;
import com.selnenix.cartunes.util.StringUtils;
import com.selnenix.cartunes.view.PluginItemView;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    CarTunesApp app;
    /**
     * The BillingManager the app returns from getPlayerEngine; own() refreshes it, and tests read
     * its catalog.
     */
    BillingManager store;
    PluginManager plugins;

    LastFmServer lastFm;

    /** AlbumArtCache keeps the app of the test that made it: its purchases would stand for a later test's. */
    static void forgetArtCache() throws Exception {
        // Setting the static field to null makes the next getInstance build a cache for the
        // current test's app.
        java.lang.reflect.Field field = AlbumArtCache.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        app = (CarTunesApp) RuntimeEnvironment.getApplication();
        store = app.getPlayerEngine();
        plugins = app.getPluginManager();
        forgetArtCache();
        // Owning any plugin entitles the promoted album art download: its lookups go to a stand-in.
        lastFm = new LastFmServer();
        // commit() writes at once, so code started later in the test reads the new URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastfm_url", lastFm.getUrl()).commit();
        idle();
    }

    /**
     * Null until play() runs, so tearDown destroys the service only when a test started it.
     */
    ServiceController<MediaPlaybackService> service;
    /**
     * playing() binary-searches this array, so it relies on addSongs returning the ids in
     * ascending order.
     */
    long[] ids;

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        lastFm.stop();
        forgetArtCache();
    }

    /** Starts the playback service on the test songs, each trackMs long, and plays the first. */
    PlaybackEngine play(int trackMs) throws Exception {
        ids = StartScreenshot.addSongs(app);
        // Every prepared track reports trackMs as its duration, which fixes when the looper clock
        // reaches each track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMs, 0));
        service = Robolectric.buildService(MediaPlaybackService.class).create();
        PlaybackEngine engine = PlaybackEngine.getInstance();
        // The engine is a singleton, so the service created above and this call share it.
        engine.getPlayStateController().playIds(ids, 0);
        // Runs the posted prepare and start steps so the assert below sees playback running.
        idle();
        assertTrue(engine.getPlayState().isPlaying());
        return engine;
    }

    static void idleFor(long ms) {
        // Moves the main looper clock forward by ms and runs every task that falls due, which is
        // how playback time passes in these tests.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the stand-in device in the cast menu item that the app sets up; picked again, it stops casting. */
    void pickCastDevice() {
        // The PopupMenu is made only to get a Menu object to inflate into.
        Menu menu = new PopupMenu(app, new View(app)).getMenu();
        new MenuInflater(app).inflate(R.menu.main_activity_menu, menu);
        CastButtonFactory.setUpMediaRouteButton(app, menu, R.id.media_route_menu_item);
        menu.performIdentifierAction(R.id.media_route_menu_item, 0);
        idle();
    }

    void own(PluginItem item) {
        // The purchase is recorded first and the catalog is refreshed after it; the idle runs the
        // updates that the refresh posts.
        BillingClient.recordPurchaseForTest(app, item.getKey());
        store.refresh();
        idle();
    }

    SwitchCompat drawerSwitch(Activity host, PluginItem item) {
        PluginItemView row = new PluginItemView(host);
        row.setPlugin(store.getCatalog().findItem(item.getKey()));
        return row.findViewById(R.id.plugin_toggle);
    }

    Preference settingsEntry(PluginItem item) {
        // Builds a whole SettingsActivity each call; findPreference gives null when the plugin's
        // entry is not on the screen, as for an unowned plugin.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        return fragment.findPreference(item.getPrefsKey());
    }

    static void assertRefusedThenFinished(Activity screen) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal is an alert with the plugin_not_authorized message, and the screen keeps
        // running until its positive button is pressed.
        assertEquals(screen.getString(R.string.plugin_not_authorized), shadowOf(alert).getMessage().toString());
        assertFalse(screen.isFinishing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pluginsAreRefusedUntilOwned() {
        Activity host = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        idle();
        assertRefusedThenFinished(host);

        SwitchCompat toggle = drawerSwitch(host, PluginItem.Crossfade);
        // The switch springs back, and the plugin is neither enabled nor created.
        toggle.setChecked(true);
        assertFalse(toggle.isChecked());
        assertFalse(plugins.isPluginEnabled(PluginItem.Crossfade));
        assertNull(plugins.getCrossfadePlugin());
        assertNull(settingsEntry(PluginItem.Crossfade));

        // Opening the plugin's settings screen directly still gets the refusal, and its
        // preferences are never added.
        Intent intent = new Intent(app, PluginSettingsActivity.class).putExtra("plugin", PluginItem.Crossfade);
        PluginSettingsActivity screen = Robolectric.buildActivity(PluginSettingsActivity.class, intent).setup().get();
        assertRefusedThenFinished(screen);
        assertNull(screen.findPreference("crossfade_criteria"));
    }

    @Test
    public void ownedPluginTurnsOnAndOffAndOpensItsSettings() {
        own(PluginItem.Crossfade);
        Activity host = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        SwitchCompat toggle = drawerSwitch(host, PluginItem.Crossfade);
        // Owning a plugin does not turn it on.
        assertFalse(toggle.isChecked());
        toggle.setChecked(true);
        assertTrue(plugins.isPluginEnabled(PluginItem.Crossfade));
        // Turning it on is stored under the plugin's prefs key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(PluginItem.Crossfade.getPrefsKey(), false));
        assertTrue(drawerSwitch(host, PluginItem.Crossfade).isChecked());
        toggle.setChecked(false);
        assertFalse(plugins.isPluginEnabled(PluginItem.Crossfade));

        // The drawer row's name and the Settings entry both open the preference screen.
        ((TextView) drawerSwitch(host, PluginItem.Crossfade).getRootView().findViewById(R.id.plugin_name)).performClick();
        Preference entry = settingsEntry(PluginItem.Crossfade);
        // The preference's click listener is called directly instead of tapping its row.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PluginSettingsActivity.class.getName(), next.getComponent().getClassName());
        PluginSettingsActivity screen = Robolectric.buildActivity(PluginSettingsActivity.class, next).setup().get();
        // Both Crossfade preferences are on the screen, and the screen stays open.
        assertNotNull(screen.findPreference("crossfade_criteria"));
        assertNotNull(screen.findPreference("gaplessAlbums"));
        assertFalse(screen.isFinishing());
    }

    /** Clicks the login entry of the Last.fm settings, enters user and password when it asks, and waits for the result. */
    boolean lastFmEntry(String user, String password) throws Exception {
        Intent intent = new Intent(app, PluginSettingsActivity.class).putExtra("plugin", PluginItem.Last_FM_Scrobble);
        PluginSettingsActivity screen = Robolectric.buildActivity(PluginSettingsActivity.class, intent).setup().get();
        android.widget.ListView list = screen.getListView();
        // Finds the list position that holds the login preference and clicks it there, as a tap on
        // that row would.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == screen.findPreference("lastfm_login")) shadowOf(list).performItemClick(i);
        }
        // A null user means no credentials dialog is expected; when already logged in, the click
        // logs out.
        if (user != null) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((TextView) dialog.findViewById(R.id.username_edit)).setText(user);
            ((TextView) dialog.findViewById(R.id.password_edit)).setText(password);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // The latest dialog is taken as the login progress; the loop waits up to 200 x 20 ms for
        // the network work, which runs off the main thread, to close it.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(progress.isShowing());
        // The outcome is read from LastFmUtils, not from the dialog.
        return LastFmUtils.isLoggedIn(app);
    }

    @Test
    @Config(instrumentedPackages = "com.selnenix.cartunes.engine") // its play time follows the test clock
    public void lastFmLogsInScrobblesAPlayedTrackAndLogsOut() throws Exception {
        own(PluginItem.Last_FM_Scrobble);
        // An empty user name fails even with a password.
        assertFalse(lastFmEntry("", "secret"));
        assertTrue(lastFmEntry("alice", "secret"));

        // The first 60 s track plays to its end, the next one starts.
        PlaybackEngine engine = play(60000);
        idleFor(61000);
        // 61 s passes the 60 s end of track 0, so index 1 is playing.
        assertEquals(1, playing(engine));
        // The scrobble arrives from another thread; after it shows, the extra 100 ms lets a second
        // scrobble arrive, so the size check would catch one.
        for (int i = 0; i < 100 && lastFm.scrobbles.isEmpty(); i++) Thread.sleep(20);
        Thread.sleep(100);
        assertEquals(1, lastFm.scrobbles.size());
        Map<String, String> scrobble = lastFm.scrobbles.get(0);
        assertEquals("alice", scrobble.get("user"));
        // Each SONGS row holds the title at index 0 and the artist at index 1, as these asserts
        // read them.
        assertEquals(StartScreenshot.SONGS[0][1], scrobble.get("artist"));
        assertEquals(StartScreenshot.SONGS[0][0], scrobble.get("track"));
        // The second song, now playing, is reported as now playing for the logged-in user.
        assertEquals(StartScreenshot.SONGS[1][0], lastFm.nowPlaying.get("alice"));

        // While logged in, the entry logs out without asking, so the check reports not logged in.
        assertFalse(lastFmEntry(null, null));
        // A wrong password leaves the user logged out.
        assertFalse(lastFmEntry("alice", "wrong"));
    }

    @Test
    public void sleepTimerPausesPlaybackWhenItsTimeHasPassed() throws Exception {
        own(PluginItem.Sleep_Timer);
        // 600 s tracks, so no track ends within the test's 121 s.
        PlaybackEngine engine = play(600000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sleep_timer_minutes", "2")
                .putBoolean("showGettingStarted", false).putLong("lastPopupTime", System.currentTimeMillis()).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = Robolectric.buildActivity(com.selnenix.cartunes.activities.MainActivity.class).setup().get();
        // The timer starts when the plugin is enabled, after its minutes were stored.
        assertTrue(plugins.setPluginEnabled(PluginItem.Sleep_Timer, true, true));
        // With "2" minutes, the pause comes at 120 s: still playing at 119 s, paused by 121 s.
        idleFor(119000);
        assertTrue(engine.getPlayState().isPlaying());
        idleFor(2000);
        assertFalse(engine.getPlayState().isPlaying());
        // The timer turns its own plugin off once it fires.
        assertFalse(plugins.isPluginEnabled(PluginItem.Sleep_Timer));
        // The drawer, rebuilt as playback pauses, shows the timer off.
        ViewGroup rows = main.findViewById(R.id.drawer_plugins_container);
        // Guards the loop below against passing with no rows.
        assertTrue(rows.getChildCount() > 0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertFalse(((SwitchCompat) rows.getChildAt(i).findViewById(R.id.plugin_toggle)).isChecked());
        }
    }

    /** Plays the first of the album's two 60 s tracks for ms and returns the queue position reached. */
    int positionAfter(PlaybackEngine engine, long ms) {
        // Restarts from track 0 each time, so every ms is counted from the track's start.
        engine.getPlayStateController().playIds(ids, 0);
        idle();
        idleFor(ms);
        return playing(engine);
    }

    int playing(PlaybackEngine engine) {
        // Index of the playing id in ids, or negative when it is not one of them.
        return java.util.Arrays.binarySearch(ids, engine.getNowPlaying().getCurrentTrack().getPlayingId());
    }

    @Test
    public void crossfadeAndGaplessMoveOnAsTheSettingsSay() throws Exception {
        own(PluginItem.Crossfade);
        PlaybackEngine engine = play(60000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("crossfade_criteria", "always")
                .putBoolean("gaplessAlbums", false).commit();
        // Owned but not yet enabled: at 54 s track 0 still plays.
        assertEquals(0, positionAfter(engine, 54000));
        plugins.setPluginEnabled(PluginItem.Crossfade, true, false);
        assertEquals(CrossfadePlugin.TransitionType.Crossfade, plugins.getCrossfadePlugin().getTransitionType());
        // The default start is 7000 ms before the end, so the move comes at 60000 - 7000 = 53000
        // ms, before 54 s.
        assertEquals(1, positionAfter(engine, 54000));
        // The settings screen stores the timings as the plugin reads them: a start 10 s before the end moves on sooner.
        Intent intent = new Intent(app, PluginSettingsActivity.class).putExtra("plugin", PluginItem.Crossfade);
        PluginSettingsActivity screen = Robolectric.buildActivity(PluginSettingsActivity.class, intent).setup().get();
        // The preference shows the default 7000 as text.
        assertEquals("7000", ((android.preference.EditTextPreference) screen.findPreference("crossfade_start")).getText());
        ((android.preference.EditTextPreference) screen.findPreference("crossfade_start")).setText("10000");
        // The text preference's value is read back as an int.
        assertEquals(10000, PreferenceManager.getDefaultSharedPreferences(app).getInt("crossfade_start", 0));
        // A 10000 ms start moves at 50000 ms, so 49 s stays on track 0 and 51 s moves on.
        assertEquals(0, positionAfter(engine, 49000));
        assertEquals(1, positionAfter(engine, 51000));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("crossfade_criteria", "never").commit();
        // With "never", at 59 s, just before the 60 s end, track 0 still plays.
        assertEquals(0, positionAfter(engine, 59000));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gaplessAlbums", true).commit();
        // gaplessAlbums set to true switches the transition to Gapless.
        assertEquals(CrossfadePlugin.TransitionType.Gapless, plugins.getCrossfadePlugin().getTransitionType());
        // Gapless does not move on at 54 s as crossfade did; 5 s later, 59 s in, the next track is
        // current.
        assertEquals(0, positionAfter(engine, 54000));
        idleFor(5000);
        assertEquals(1, playing(engine));
    }

    @Test
    public void aFadeOutStopDuringACrossfadeLetsTheOutgoingPlayerGo() throws Exception {
        own(PluginItem.Crossfade);
        PlaybackEngine engine = play(60000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("crossfade_criteria", "always")
                .putBoolean("gaplessAlbums", false).commit();
        plugins.setPluginEnabled(PluginItem.Crossfade, true, false);
        // At 54 s the crossfade is under way with the next track current.
        assertEquals(1, positionAfter(engine, 54000));
        // The listener's "previousPlayer" field holds the outgoing player, read by reflection.
        android.media.MediaPlayer outgoing = ReflectionHelpers.getField(engine.getCrossfadeListener(), "previousPlayer");
        engine.getPlayStateController().fadeOutAndStop();
        idleFor(200);
        // END is the state a released MediaPlayer reaches.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(outgoing).getState());
    }

    static HttpURLConnection get(String url, String range) throws Exception {
        // Nothing is sent until the caller asks for the response code or stream.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    static int length(InputStream in) throws Exception {
        int n = 0;
        while (in.read() >= 0) n++;
        in.close();
        return n;
    }

    @Test
    public void castServerServesThePlayingTrackToTheDeviceUntilTheSessionEnds() throws Exception {
        own(PluginItem.Cast);
        int port;
        // Binding to port 0 gets a free port number; the socket is closed at once so the cast
        // server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The port is stored with spaces around it, and the server still answers on that port
        // below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cast_server_port", " " + port + " ").commit();
        PlaybackEngine engine = play(60000);
        File art = new File(app.getFilesDir(), "highway.png");
        // A 9 x 9 PNG is written as the playing album's art and registered in the store's albumart
        // table.
        ImageIO.write(new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB), "png", art);
        ContentValues values = new ContentValues();
        values.put("album_id", engine.getNowPlaying().getCurrentTrack().getAlbumId());
        values.put("_data", art.getPath());
        app.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), values);

        CastServerPlugin plugin = plugins.getCastServerPlugin();
        // The plugin is handed the shared cast context before a device is picked.
        plugin.setCastContext(CastContext.getSharedInstance(app));
        pickCastDevice();
        assertTrue(plugin.isServerRunning());
        RemoteMediaClient device = CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        // Waits up to 200 x 20 ms for the device to report playing.
        for (int i = 0; i < 200 && !device.isPlaying(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(device.isPlaying());
        // The device is sent the server URL followed by the track id.
        assertEquals(plugin.getServerUrl() + ids[0], device.getMediaInfo().getContentId());
        // The local engine still reports playing while casting.
        assertTrue(engine.getPlayState().isPlaying());

        String base = "http://127.0.0.1:" + port + "/";
        // song0.wav is the first song's file, so the full response must be this size.
        long size = new File(app.getFilesDir(), "song0.wav").length();
        HttpURLConnection whole = get(base + ids[0], null);
        assertEquals(200, whole.getResponseCode());
        assertEquals(size, length(whole.getInputStream()));
        // The range 100-199 is inclusive, so 100 bytes come back with 206 and a Content-Range
        // giving the total size.
        HttpURLConnection part = get(base + ids[0], "bytes=100-199");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 100-199/" + size, part.getHeaderField("Content-Range"));
        assertEquals(100, length(part.getInputStream()));
        // Art is served at the track path plus "/albumArt?albumArt=true", with the PNG content
        // type.
        HttpURLConnection cover = get(base + ids[0] + "/albumArt?albumArt=true", null);
        assertEquals(200, cover.getResponseCode());
        assertEquals("image/png", cover.getContentType());
        assertEquals(art.length(), length(cover.getInputStream()));
        // A track with no art of its own still gets the default art.
        app.getContentResolver().delete(Uri.parse("content://media/external/audio/albumart"), null, null);
        assertEquals(200, get(base + ids[0] + "/albumArt?albumArt=true", null).getResponseCode());

        // Picking the device a second time ends the session; the server stops, and playback goes
        // back to DecoderManagerNative while still playing.
        pickCastDevice();
        idle();
        assertFalse(plugin.isServerRunning());
        assertFalse(device.isPlaying());
        assertTrue(engine.getCrossfadeListener() instanceof DecoderManagerNative);
        assertTrue(engine.getPlayState().isPlaying());
        // With the server stopped, the connection must fail with an IOException.
        try {
            get(base + ids[0], null).getResponseCode();
            fail("the server still answers");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void albumArtIsLookedUpAndStoredForAnAlbumWithoutArt() throws Exception {
        // An album that no test plays: the art database outlives a test, and a played album's art is looked up too.
        lastFm.addAlbum("The Walkers", "Trail", "http://127.0.0.1:9/trail.png");
        own(PluginItem.Album_Art_Download);
        // A minimal listener, giving the cache only a context and an ImageView to load into.
        AlbumArtListener listener = new AlbumArtListener() {
            public android.content.Context getContext() {
                return app;
            }

            public ImageView getImageView() {
                return new ImageView(app);
            }
        };
        AlbumArtCache.getInstance(app).loadByName(listener, "The Walkers", "Trail");
        AlbumArtDatabaseManager db = AlbumArtDatabaseManager.getInstance(app);
        // The lookup is asynchronous; the loop waits up to 200 x 20 ms for the database row.
        for (int i = 0; i < 200 && db.findAlbumArt("The Walkers", "Trail") == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("http://127.0.0.1:9/trail.png", db.findAlbumArt("The Walkers", "Trail").getUrl());
    }

    /** An audio effect that has control of its session, unless a test takes it away. */
    @Implements(AudioEffect.class)
    public static class DeviceEffect extends ShadowAudioEffect {
        /**
         * Static, so it is shared by every effect and across tests; the equalizer test sets it
         * back to true after use.
         */
        static boolean control = true;

        @Implementation
        protected boolean native_hasControl() {
            return control;
        }
    }

    /** A device equalizer: five bands and two presets, where a preset sets the band levels. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends DeviceEffect {
        /**
         * Preset names, indexed by preset number.
         */
        static final String[] PRESETS = {"Normal", "Rock"};
        /**
         * -1 means no preset, the custom state that a band change leaves.
         */
        short preset = -1;
        /**
         * One level per band, for five bands.
         */
        final short[] levels = new short[5];

        @Implementation
        protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
            // The parameter starts with an int id, followed by an int band or preset index at
            // offset 4; native byte order is used for both buffers.
            ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
            ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
            switch (p.getInt(0)) {
                // Relative puts move the value buffer's position, which the method returns as the
                // count of bytes written.
                case Equalizer.PARAM_NUM_BANDS: v.putShort((short) 5); break;
                // Levels range from -1500 to 1500.
                case Equalizer.PARAM_LEVEL_RANGE: v.putShort((short) -1500).putShort((short) 1500); break;
                case Equalizer.PARAM_BAND_LEVEL: v.putShort(levels[p.getInt(4)]); break;
                // The frequency shifts left two bits per band: 60000, 240000, 960000 and on.
                case Equalizer.PARAM_CENTER_FREQ: v.putInt(60000 << 2 * p.getInt(4)); break;
                case Equalizer.PARAM_CURRENT_PRESET: v.putShort(preset); break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS: v.putShort((short) PRESETS.length); break;
                // Names are returned as bytes with a terminating zero.
                case Equalizer.PARAM_GET_PRESET_NAME: v.put(PRESETS[p.getInt(4)].getBytes()).put((byte) 0); break;
                case 9: // properties
                    // Packs the current preset, the band count 5, then the five levels: 2 + 2 + 10
                    // = 14 bytes.
                    v.putShort(preset).putShort((short) 5);
                    for (short l : levels) v.putShort(l);
                    break;
                // Every other parameter falls through to ShadowAudioEffect.
                default: return super.native_getParameter(psize, param, vsize, value);
            }
            return v.position();
        }

        @Implementation
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
            ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
            int id = p.getInt(0);
            if (id == Equalizer.PARAM_BAND_LEVEL) {
                // A band change stores that level and drops to the custom state.
                levels[p.getInt(4)] = v.getShort(0);
                preset = -1;
            } else if (id == Equalizer.PARAM_CURRENT_PRESET || id == 9) {
                preset = v.getShort(0);
                for (int b = 0; b < 5; b++) {
                    // Parameter 9 copies levels from offset 4 + 2b, after the preset and
                    // band-count shorts; a preset sets even bands to preset x 300 and odd ones to
                    // preset x -300, so preset 1 gives 300, -300, 300, -300, 300.
                    levels[b] = id == 9 ? v.getShort(4 + 2 * b) : (short) (preset * (b % 2 == 0 ? 300 : -300));
                }
            } else {
                return super.native_setParameter(psize, param, vsize, value);
            }
            // 0 reports success for each handled parameter.
            return 0;
        }
    }

    @Test
    @Config(shadows = {DeviceEffect.class, DeviceEqualizer.class})
    public void equalizerPresetsAndBandsReachTheEngineSessionAndAreKept() throws Exception {
        own(PluginItem.Equalizer);
        PlaybackEngine engine = play(600000);
        EqualizerPlugin plugin = plugins.getEqualizerPlugin();
        // The plugin's equalizer is bound to the engine's audio session and starts disabled.
        Equalizer fx = plugin.getEqualizer(true);
        assertEquals(engine.getSessionId(), plugin.sessionId);
        assertFalse(fx.getEnabled());

        // Voice: "equalizer rock".
        VoiceSearcher voice = new VoiceSearcher(app, new com.selnenix.cartunes.engine.ServiceController(app, null));
        // The normalized word matches the "Rock" preset exactly: index 1 is applied, the effect is
        // enabled, and band 0 gets 1 x 300.
        assertTrue(voice.searchEqualizerPresets(Collections.singletonList(StringUtils.normalizeTitle("Rock")), MatchType.EXACT_MATCH));
        assertEquals(1, fx.getCurrentPreset());
        assertTrue(fx.getEnabled());
        assertEquals(300, fx.getBandLevel((short) 0));

        // The screen: toolbar switch, then a custom level dragged on the first band.
        ActivityController<EqualizerActivity> shown = Robolectric.buildActivity(EqualizerActivity.class).setup();
        EqualizerActivity screen = shown.get();
        idle();
        // The toolbar switch reflects the effect's state and drives it both ways.
        assertTrue(screen.getToggleButton().isChecked());
        screen.getToggleButton().setChecked(false);
        assertFalse(fx.getEnabled());
        screen.getToggleButton().setChecked(true);
        assertTrue(fx.getEnabled());
        // Band 0's slider is the second child of the first band row in the equalizer frame.
        SeekBar band0 = (SeekBar) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.equalizerFrame)).getChildAt(0)).getChildAt(1);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(band0).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(band0);
        // Progress is offset by the -1500 minimum, so 1500 + 600 means a level of 600.
        drag.onProgressChanged(band0, 1500 + 600, true);
        drag.onStopTrackingTouch(band0);
        idle();
        assertEquals(600, fx.getBandLevel((short) 0));
        // A dragged band leaves the preset at -1, custom.
        assertEquals(-1, fx.getCurrentPreset());
        shown.pause().stop();
        idleFor(300); // the screen's slider refresh runs before the engine lets its equalizer go

        // A new equalizer on the session gets the kept custom levels.
        plugins.unregisterEngine();
        // Registering the engine again makes a new Equalizer, which gets the kept levels: 600 on
        // band 0, and Rock's -300 still on band 1.
        plugins.registerEngine(engine);
        Equalizer again = plugin.getEqualizer(true);
        assertNotSame(fx, again);
        assertEquals(600, again.getBandLevel((short) 0));
        assertEquals(-300, again.getBandLevel((short) 1));
        assertTrue(again.getEnabled());

        // The screen's preset spinner shows the kept custom preset; a preset picked there is kept too.
        shown = Robolectric.buildActivity(EqualizerActivity.class).setup();
        idle();
        Spinner presets = (Spinner) shown.get().findViewById(R.id.eqPresetSpinner);
        // Position 2 is the entry after the two device presets, the custom one.
        assertEquals(2, presets.getSelectedItemPosition());
        presets.setSelection(0);
        idle();
        // Preset 0, "Normal", sets every level to 0 x 300 = 0.
        assertEquals(0, again.getCurrentPreset());
        assertEquals(0, again.getBandLevel((short) 0));
        shown.pause().stop();
        plugins.unregisterEngine();
        plugins.registerEngine(engine);
        // The picked preset survives another re-registration.
        assertEquals(0, plugin.getEqualizer(true).getCurrentPreset());

        // Shown again while the new equalizer lacks control, the screen syncs once control comes.
        DeviceEffect.control = false;
        shown.start();
        DeviceEffect.control = true;
        Equalizer late = plugin.getEqualizer(false);
        ReflectionHelpers.setField(late, "mDescriptor", new AudioEffect.Descriptor()); // a device's effect has one
        ((AudioEffect.OnControlStatusChangeListener) ReflectionHelpers.getField(late, "mControlChangeStatusListener"))
                .onControlStatusChange(late, true);
        band0 = (SeekBar) ((ViewGroup) ((ViewGroup) shown.get().findViewById(R.id.equalizerFrame)).getChildAt(0)).getChildAt(1);
        // Progress 1500 is level 0, the "Normal" preset's level, so the shown screen has synced.
        assertEquals(1500, band0.getProgress());
        idleFor(300);
        shown.pause().stop();

        // No longer owned while it is on: turning it off lets it go without a crash.
        store.getCatalog().findItem(PluginItem.Equalizer.getKey()).setSelected(false);
        // The item is no longer owned, and turning it off leaves no equalizer behind.
        plugin.setEnabled(false, false);
        assertNull(plugin.getEqualizer(false));
    }
}

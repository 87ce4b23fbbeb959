/*
 * Tests searching the media library from a menu and by voice, from the playback ring and from the
 * home-screen widget, by driving real activities under Robolectric and checking what the shared
 * player does. Each test starts from the songs that setUp inserts into the media store, so
 * assertions can name tracks by index in the songs array. Voice tests must call startPlaying
 * first: it assigns the main activity that player() reads and leaves songs[0] playing, and speak
 * then taps the ring and feeds back a recognizer result. Services started during a test are
 * stopped in tearDown.
 */
package com.selnenix.cartunes.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.StartScreenshot;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.MediaLibraryActivity.TrackListType;
import com.selnenix.cartunes.activities.SearchActivity;
import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.activities.VoiceSearch;
import com.selnenix.cartunes.adapters.SearchResultsCursorAdapter;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.remotecontrol.WidgetRemoteViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Search from the menus, and voice search from the ring and the widget. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    CarTunesApp app;
    /**
     * Media store ids of the inserted songs, in insertion order; tests compare player state
     * against these entries.
     */
    long[] songs;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = (CarTunesApp) RuntimeEnvironment.getApplication();
        songs = StartScreenshot.addSongs(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Committed before any activity is built, so code that reads these keys during activity
        // creation already sees them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showGettingStarted", false)
                .putLong("lastPopupTime", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() {
        StartScreenshot.stopServices();
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted work such as search queries and
        // player callbacks has finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(RecyclerView list, int i) {
        // A RecyclerView only creates view holders once it has been measured and laid out, so this
        // exact 480 by 2000 pass is needed before the lookup below can return a row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void queryListsArtistsAlbumsTracksAndTapsOpenOrPlay() {
        MediaLibraryActivity library = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        // The search menu item only starts an activity here, and the test then builds
        // SearchActivity from that same intent so it gets any extras the library put on it.
        shadowOf(library).clickMenuItem(R.id.action_search);
        Intent fromMenu = shadowOf(library).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), fromMenu.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, fromMenu).setup().get();
        StartScreenshot.runServices(app);
        ((EditText) search.findViewById(R.id.search_text)).setText("h");
        idle();
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recyclerview);
        Cursor c = ((SearchResultsCursorAdapter) list.getAdapter()).getCursor();
        String[] kinds = new String[c.getCount()];
        // Walks the cursor until moveToPosition fails past the last row; with 4 rows, i runs 0 to
        // 3 and the loop stops at 4.
        for (int i = 0; c.moveToPosition(i); i++) kinds[i] = c.getString(c.getColumnIndex("mime_type"));
        // Results are expected to be grouped with artists first, then albums, then tracks.
        assertEquals(Arrays.asList("artist", "album", "track", "track"), Arrays.asList(kinds));
        assertEquals(View.GONE, search.findViewById(R.id.search_empty).getVisibility());

        // Tapping an artist or album row opens a track list rather than playing; each started
        // intent is taken from the application shadow and consumed.
        row(list, 0).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(TrackListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(TrackListType.Artist, open.getSerializableExtra("track_list_type"));
        assertEquals("The Drivers", open.getStringExtra("title"));
        row(list, 1).performClick();
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(TrackListType.Album, open.getSerializableExtra("track_list_type"));
        assertEquals("Highway", open.getStringExtra("title"));

        row(list, 2).performClick(); // "Homeward"
        // Playback for a tapped track is posted, so the looper is idled before checking the
        // controller.
        idle();
        assertTrue(search.getController().isPlaying());
        assertEquals(songs[2], search.getController().getCurrentTrackId());

        ((EditText) search.findViewById(R.id.search_text)).setText("zzz");
        // No idle() runs here, so the test requires the empty result and the empty view to show as
        // soon as setText returns.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_empty).getVisibility());
    }

    // ---- voice search
    ServiceController player() {
        // Only valid after startPlaying has assigned main.
        return main.getController();
    }

    /** MainActivity with a speech recognizer installed, playing the first song. */
    void startPlaying() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech";
        recognizer.activityInfo.name = "Recognizer";
        // Registers one activity for the recognize-speech action, so a package manager query for a
        // speech recognizer finds one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        StartScreenshot.runServices(app);
        // Starts the whole songs list at index 0, so songs[0] is the current track until a voice
        // command changes it.
        player().playList(app, songs, 0);
        idle();
        assertTrue(player().isPlaying());
    }

    /** Taps the ring's voice segment (270 degrees) and hands back the recognizer's answer. */
    void speak(int resultCode, String... said) {
        View ring = main.findViewById(R.id.customControl);
        // The tap lands on the vertical centre line, below the centre by 0.78 of half the width;
        // for a 400 by 400 ring that is x 200, y 200 + 156 = 356.
        float x = ring.getWidth() / 2f, y = ring.getHeight() / 2f + ring.getWidth() / 2f * 0.78f;
        long t = SystemClock.uptimeMillis();
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 10 ms apart form one tap.
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        Intent recognize = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        // Playback is expected to pause while the recognizer listens.
        assertFalse(player().isPlaying());
        // The spoken phrases go back in the order given as the EXTRA_RESULTS list; a call with
        // none sends an empty list.
        shadowOf(main).receiveResult(recognize, resultCode, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(said))));
        idle();
    }

    @Test
    public void ringVoiceResultIsMatchedAndPlayed() {
        startPlaying();
        speak(Activity.RESULT_OK, "night drive");
        assertTrue(player().isPlaying());
        assertEquals(songs[1], player().getCurrentTrackId());
        // Two alternatives are handed back in order, and the test expects the player to end on
        // songs[2].
        speak(Activity.RESULT_OK, "play artist solo act", "play artist the drivers");
        assertEquals(songs[2], player().getCurrentTrackId());

        ContentValues values = new ContentValues();
        values.put(Playlists.NAME, "Road Trip");
        // parseId takes the new playlist's row id from the returned content URI.
        long trip = ContentUris.parseId(app.getContentResolver().insert(Playlists.EXTERNAL_CONTENT_URI, values));
        AlbumArtUrls.addToPlaylist(app, new long[] {songs[2], songs[0]}, trip);
        speak(Activity.RESULT_OK, "play playlist road trip");
        // The queue must follow the playlist's order, songs[2] then songs[0], not the order of the
        // songs array.
        assertArrayEquals(new long[] {songs[2], songs[0]}, player().getQueueIds());
        assertTrue(player().isPlaying());
        values.clear();
        values.put("genre", "Jazz");
        // Sets the genre to Jazz on every media row except songs[0], so a jazz request is expected
        // to queue songs[1] then songs[2].
        app.getContentResolver().update(Media.EXTERNAL_CONTENT_URI, values, "_id!=?", new String[] {"" + songs[0]});
        speak(Activity.RESULT_OK, "play genre jazz");
        assertArrayEquals(new long[] {songs[1], songs[2]}, player().getQueueIds());
        assertTrue(player().isPlaying());
    }

    @Test
    public void noMatchIsAnnouncedAndCancelResumes() {
        startPlaying();
        speak(Activity.RESULT_OK, "xyzzy plugh");
        // The no-results message is read from the custom toast view's text field and compared with
        // the string resource.
        assertEquals(app.getString(R.string.voice_search_no_results),
                ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText().toString());
        assertTrue(player().isPlaying());
        // After a failed match the earlier track is still current and playing again.
        assertEquals(songs[0], player().getCurrentTrackId());
        speak(Activity.RESULT_CANCELED);
        assertTrue(player().isPlaying());
    }

    @Test
    public void widgetVoiceButtonOpensVoiceSearchWhichPlaysTheMatch() {
        startPlaying();
        // The widget's pending intent is unwrapped to the intent it would launch, so VoiceSearch
        // starts just as it would from the widget.
        Intent open = shadowOf(WidgetRemoteViews.voiceSearchPendingIntent(app)).getSavedIntent();
        VoiceSearch voice = Robolectric.buildActivity(VoiceSearch.class, open).setup().get();
        // VoiceSearch starts the recognizer as soon as it is set up, with no tap needed.
        Intent recognize = shadowOf(voice).getNextStartedActivityForResult().intent;
        assertFalse(player().isPlaying());
        shadowOf(voice).receiveResult(recognize, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("play album back roads"))));
        idle();
        // VoiceSearch finishes itself once the result is handled, whether it played a match or was
        // canceled.
        assertTrue(voice.isFinishing());
        assertEquals(songs[2], player().getCurrentTrackId());
        assertTrue(player().isPlaying());

        voice = Robolectric.buildActivity(VoiceSearch.class, open).setup().get();
        recognize = shadowOf(voice).getNextStartedActivityForResult().intent;
        // A canceled result carries no data intent at all, unlike the ring path above.
        shadowOf(voice).receiveResult(recognize, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(voice.isFinishing());
        assertTrue(player().isPlaying());
    }
}

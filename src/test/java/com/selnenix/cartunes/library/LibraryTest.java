/*
 * Drives the media library and track-list screens under Robolectric against a media store content
 * provider seeded with three tracks and one playlist. The tests check what each tab lists, what
 * taps and row menus do to the playback queue, the playlists and the system settings, and how the
 * now-playing list edits the queue. setUp seeds the tracks through track(), which records each
 * store id by title, so tests can turn titles into expected id arrays with ids(). The helpers show
 * a tab or list and wait for its background loader to reach a row count. They then lay the list
 * out so its view holders exist, and drive popups and dialogs through menu() and nameDialog().
 * tearDown destroys the service that setUp created.
 */
package com.selnenix.cartunes.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.adapters.TrackHeaderViewHolder;
import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.fragments.MediaListFragment;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.mediastore.MediaStoreProvider;
import com.selnenix.cartunes.view.FastScroller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    CarTunesApp app;
    ContentResolver resolver;
    MediaPlaybackService service;
    ServiceController player;
    /**
     * Maps each seeded title to its media store id; track() fills it, and ids() reads it to build
     * the queue and playlist arrays the tests expect.
     */
    Map<String, Long> ids = new HashMap<>();
    /**
     * Store id of the "Mix" playlist made in setUp, which holds Gamma then Alpha.
     */
    long mix;

    @Before
    public void setUp() {
        app = (CarTunesApp) RuntimeEnvironment.getApplication();
        // READ_EXTERNAL_STORAGE is granted before any screen queries the store; the ringtone test
        // later reads Settings.System.RINGTONE back through the same resolver.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        // Registers the provider under the "media" authority, so MediaStore URIs such as
        // Playlists.EXTERNAL_CONTENT_URI resolve to it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        resolver = app.getContentResolver();
        // Added 100, 300, 200 seconds into the epoch, so recently added is Beta, Gamma, Alpha.
        track("Alpha", "Ann", "First", 1, 100, "Rock");
        // Beta gets a null genre, so the genre tab lists only "Rock", with Alpha and Gamma in it.
        track("Beta", "Ann", "First", 2, 300, null);
        track("Gamma", "Bob", "Second", 1, 200, "Rock");
        ContentValues name = new ContentValues();
        name.put(Playlists.NAME, "Mix");
        // parseId reads the numeric last segment of the URI the insert returns.
        mix = ContentUris.parseId(resolver.insert(Playlists.EXTERNAL_CONTENT_URI, name));
        // The order is kept: later asserts expect the playlist to read Gamma, Alpha.
        AlbumArtUrls.addToPlaylist(app, ids("Gamma", "Alpha"), mix);
        // Only create() runs; tearDown pairs it with onDestroy.
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        player = new ServiceController(app, null, false);
        // Every prepared source reports 200000 ms, the same duration addTrack stores for each
        // track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
    }

    /** Ends the engine, whose progress ticks would otherwise go on into later tests. */
    @After
    public void tearDown() {
        service.onDestroy();
    }

    void track(String title, String artist, String album, int number, long added, String genre) {
        File file = new File(app.getFilesDir(), title + ".mp3");
        // Every track gets 200000 as its duration, matching the media info set in setUp.
        Uri uri = MediaStoreProvider.addTrack(resolver, file, title, artist, album, number, 200000);
        ContentValues values = new ContentValues();
        values.put(Media.DATE_ADDED, added);
        // A null genre is stored as a null value, which keeps Beta out of every genre.
        values.put("genre", genre);
        resolver.update(uri, values, null, null);
        // A repeated title would overwrite the earlier id in the map.
        ids.put(title, ContentUris.parseId(uri));
    }

    /**
     * Builds the ids in the order given, so it can express queue and playlist order; an unknown
     * title makes the lookup return null, and unboxing it throws NullPointerException.
     */
    long[] ids(String... titles) {
        long[] result = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            result[i] = ids.get(titles[i]);
        }
        return result;
    }

    static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list loaders run on their own threads. */
    static void waitFor(BooleanSupplier done) {
        // At most 300 rounds of idle plus 10 ms sleep, about 3 s, so a loader that never finishes
        // fails the assert below instead of hanging the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    static MediaLibraryActivity library() {
        // setup() runs the activity through create, start, resume and visible, so its fragments
        // and views exist on return.
        return Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
    }

    static Fragment page(AppCompatActivity activity, int tab) {
        Fragment library = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; a page the
        // pager has not instantiated yet gives null here.
        return library.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
    }

    /** Shows the tab and returns its list once loaded with count rows. */
    static RecyclerView tab(AppCompatActivity activity, int tab, int count) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        // Lets the pager commit the page's fragment transaction before page() looks it up.
        idle();
        return loaded((RecyclerView) page(activity, tab).getView().findViewById(R.id.recyclerview), count);
    }

    static RecyclerView list(AppCompatActivity activity, int count) {
        // For screens whose content fragment holds the list directly, such as the track-list
        // activity.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        return loaded((RecyclerView) fragment.getView().findViewById(R.id.recyclerview), count);
    }

    static RecyclerView loaded(RecyclerView list, int count) {
        waitFor(() -> list.getAdapter().getItemCount() == count);
        // A 1000 x 3000 measure and layout binds the rows, because
        // findViewHolderForAdapterPosition returns null for positions that have no bound holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Header rows give their title through the holder; every other row is read from the
            // adapter, which must implement FastScroller.SectionTitles or the cast throws.
            titles.add(row instanceof TrackHeaderViewHolder ? ((TrackHeaderViewHolder) row).getTitle()
                    : ((FastScroller.SectionTitles) list.getAdapter()).titleAt(i));
        }
        return titles;
    }

    static View row(RecyclerView list, int position) {
        // Throws NullPointerException when the position is not laid out; loaded() has to run
        // first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Grid cards take taps on their clickable_view, list rows on the whole row. */
    static void tap(RecyclerView list, int position) {
        View clickable = row(list, position).findViewById(R.id.clickable_view);
        (clickable != null ? clickable : row(list, position)).performClick();
        idle();
    }

    /** Opens the row's ⋮ menu and picks the items by title (a sub-menu item after its parent). */
    void menu(RecyclerView list, int position, String... titles) {
        // Each pass of the loop below reads the latest popup window, so a sub-menu that opens
        // after a pick replaces the list that is searched.
        row(list, position).findViewById(R.id.popup_menu).performClick();
        for (String title : titles) {
            idle();
            // The popup's content is searched depth-first for its ListView.
            ListView items = findList(shadowOf(app).getLatestPopupWindow().getContentView());
            int i = 0;
            // A sub-menu list starts with its title as a header, which has no item.
            while (!(items.getAdapter().getItem(i) instanceof MenuItem)
                    || !title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                i++;
            }
            // Clicks by position with no view and id 0, which is enough for the popup's item
            // listener.
            items.performItemClick(null, i, 0);
        }
        idle();
    }

    /**
     * Depth-first search that returns the first ListView found, the view itself included, or null
     * when there is none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ListView found = null;
        for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = findList(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** Types the name into the playlist dialog and presses Save, if it is enabled. */
    static boolean nameDialog(AppCompatActivity activity, String tag, String name) {
        idle();
        // The dialog must already be added under this tag, or the cast target is null and
        // getView() throws.
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        ((TextView) dialog.findViewById(R.id.playlistName)).setText(name);
        // Save stays disabled for a name such as "  ", so the caller learns from the result
        // whether anything was saved.
        boolean enabled = dialog.findViewById(R.id.save).isEnabled();
        if (enabled) {
            dialog.findViewById(R.id.save).performClick();
            idle();
        }
        return enabled;
    }

    long playlist(String name) {
        Cursor c = resolver.query(Playlists.EXTERNAL_CONTENT_URI, new String[] {Playlists._ID},
                Playlists.NAME + "=?", new String[] {name}, null);
        // Returns -1 when no playlist has that name; with duplicate names it returns the first row
        // of the cursor.
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    String s(int id) {
        return app.getString(id);
    }

    @Test
    public void tabsListTheStoreAndRememberTheTabAndView() {
        ActivityController<MediaLibraryActivity> screen = Robolectric.buildActivity(MediaLibraryActivity.class).setup();
        // Expected rows per tab index: 0 artists, 1 albums, 2 tracks, 3 playlists, 4 genres;
        // titleAt gives null for the playlists tab's first row, the recently added list.
        List<?>[] expected = {Arrays.asList("Ann", "Bob"), Arrays.asList("First", "Second"),
                Arrays.asList("Alpha", "Beta", "Gamma"), Arrays.asList(null, "Mix"), Arrays.asList("Rock")};
        // The default view is a grid on every tab except tracks.
        for (int tab = 0; tab < 5; tab++) {
            assertEquals(expected[tab], titles(tab(screen.get(), tab, expected[tab].size())));
            // The tracks tab is a list in either view.
            assertEquals(tab == 2, ((MediaListFragment) page(screen.get(), tab)).isListMode());
        }
        // The toggle rebuilds the shown page at once in the other view.
        tab(screen.get(), 1, 2);
        // The menu toggle is clicked while tab 1 is shown, and the same page is then read again in
        // list mode.
        shadowOf(screen.get()).clickMenuItem(R.id.action_list_view);
        assertEquals(expected[1], titles(tab(screen.get(), 1, 2)));
        assertTrue(((MediaListFragment) page(screen.get(), 1)).isListMode());
        // The activity is torn down fully, so the next instance can only know the tab and view
        // from what was stored.
        screen.pause().stop().destroy();

        MediaLibraryActivity again = library();
        // The new screen opens on the tab left last.
        assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(((MediaListFragment) page(again, 1)).isListMode());
        tab(again, 0, 2);
        // Toggling back to grid on another tab shows the view choice is not held per tab alone.
        shadowOf(again).clickMenuItem(R.id.action_grid_view);
        assertEquals(expected[0], titles(tab(again, 0, 2)));
        assertFalse(((MediaListFragment) page(again, 0)).isListMode());
    }

    @Test
    public void aTappedRowOpensItsTracksAndATappedTrackPlaysThatList() {
        MediaLibraryActivity library = library();
        // Each case is {tab, row tapped, rows on that tab, expected screen title, track titles in
        // order}; recently added sorts by DATE_ADDED descending, so 300, 200, 100 gives Beta,
        // Gamma, Alpha.
        Object[][] cases = {{0, 0, 2, "Ann", "Alpha", "Beta"}, {1, 1, 2, "Second", "Gamma"},
                {3, 0, 2, s(R.string.recentlyadded), "Beta", "Gamma", "Alpha"}, {3, 1, 2, "Mix", "Gamma", "Alpha"},
                {4, 0, 1, "Rock", "Alpha", "Gamma"}};
        for (Object[] c : cases) {
            tap(tab(library, (int) c[0], (int) c[2]), (int) c[1]);
            // The tap only records the started intent; the list screen is built from it on the
            // next line.
            Intent intent = shadowOf(library).getNextStartedActivity();
            assertEquals(TrackListActivity.class.getName(), intent.getComponent().getClassName());
            TrackListActivity screen = Robolectric.buildActivity(TrackListActivity.class, intent).setup().get();
            assertEquals(c[3], screen.getTitle().toString());
            // Copies the trailing titles into a String[] so ids() and asList can take them.
            String[] tracks = Arrays.copyOfRange(c, 4, c.length, String[].class);
            RecyclerView list = list(screen, tracks.length);
            assertEquals(Arrays.asList(tracks), titles(list));

            // Tapping the last track must queue the whole shown list in its shown order and start
            // at that track.
            tap(list, tracks.length - 1);
            assertArrayEquals(ids(tracks), player.getQueueIds());
            assertEquals(tracks.length - 1, player.getQueuePosition());
        }
    }

    @Test
    public void rowMenusPlayQueueAndAddToPlaylists() {
        MediaLibraryActivity library = library();
        // Album row 0 is "First", so Play replaces the queue with Alpha, Beta.
        menu(tab(library, 1, 2), 0, s(R.string.lt_play));
        assertArrayEquals(ids("Alpha", "Beta"), player.getQueueIds());
        // Album row 1 is "Second": its one track, Gamma, is appended, not queued in place of the
        // others.
        menu(tab(library, 1, 2), 1, s(R.string.lt_add_to_queue));
        assertArrayEquals(ids("Alpha", "Beta", "Gamma"), player.getQueueIds());
        // Play on the Rock genre replaces the queue again with Alpha, Gamma.
        menu(tab(library, 4, 1), 0, s(R.string.lt_play));
        assertArrayEquals(ids("Alpha", "Gamma"), player.getQueueIds());
        // Row 1 of the playlists tab is Mix, so Gamma, Alpha are appended after the two tracks
        // already queued.
        menu(tab(library, 3, 2), 1, s(R.string.lt_add_to_queue));
        assertArrayEquals(ids("Alpha", "Gamma", "Gamma", "Alpha"), player.getQueueIds());
        // Tracks tab row 1 is Beta, appended as the fifth entry at index 4.
        menu(tab(library, 2, 3), 1, s(R.string.lt_add_to_queue));
        assertEquals(ids.get("Beta").longValue(), player.getQueueIds()[4]);

        // Artist row 1 is Bob; Gamma is appended to Mix even though it is already there, so
        // duplicates are kept.
        menu(tab(library, 0, 2), 1, s(R.string.add_to_playlist), "Mix");
        assertArrayEquals(ids("Gamma", "Alpha", "Gamma"), AlbumArtUrls.getPlaylistTrackIds(app, mix, 0));
        // Picking the new-playlist item opens the create dialog instead of adding at once.
        menu(tab(library, 0, 2), 0, s(R.string.add_to_playlist), s(R.string.albumart_new_playlist));
        assertTrue(nameDialog(library, "CreatePlaylistDialog", "Road"));
        // The new playlist goes back to the menu, not into the screen's own intent.
        assertNull(library.getIntent().getData());
        assertArrayEquals(ids("Alpha", "Beta"), AlbumArtUrls.getPlaylistTrackIds(app, playlist("Road"), 0));
        // Tracks tab row 2 is Gamma, added after Ann's two tracks in the new playlist.
        menu(tab(library, 2, 3), 2, s(R.string.add_to_playlist), "Road");
        assertArrayEquals(ids("Alpha", "Beta", "Gamma"), AlbumArtUrls.getPlaylistTrackIds(app, playlist("Road"), 0));
    }

    @Test
    public void rowMenusDeleteRenameRemoveAndSetRingtone() {
        MediaLibraryActivity library = library();
        // The queue is filled first so the delete below can be checked against it.
        player.playList(app, ids("Alpha", "Beta", "Gamma"), 0);
        idle();
        menu(tab(library, 2, 3), 1, s(R.string.delete_item));
        View dialog = ((DialogFragment) library.getSupportFragmentManager().findFragmentByTag("DeleteItemsDialog")).getView();
        // The track goes only after the confirming click; the list and the queue then drop it.
        dialog.findViewById(R.id.delete).performClick();
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles(tab(library, 2, 2)));
        assertArrayEquals(ids("Alpha", "Gamma"), player.getQueueIds());

        // After the delete, tracks row 1 is Gamma, and the ringtone is stored as its content URI.
        menu(tab(library, 2, 2), 1, s(R.string.ringtone_menu));
        assertEquals(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, ids.get("Gamma")).toString(),
                Settings.System.getString(resolver, Settings.System.RINGTONE));

        // Row 1 of the playlists tab is Mix.
        menu(tab(library, 3, 2), 1, s(R.string.lt_rename));
        assertFalse(nameDialog(library, "RenamePlaylistDialog", "  "));
        assertTrue(nameDialog(library, "RenamePlaylistDialog", "Trip"));
        // The rename keeps the playlist's store id.
        assertEquals(mix, playlist("Trip"));

        // Trip now holds Gamma, Alpha, Gamma, so Gamma appears twice.
        AlbumArtUrls.addToPlaylist(app, ids("Gamma"), mix);
        TrackListActivity.launchList(library, MediaLibraryActivity.TrackListType.Playlist, "Trip", mix);
        TrackListActivity screen = Robolectric.buildActivity(TrackListActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        RecyclerView list = list(screen, 3);
        // Only the entry removed goes, not the same track elsewhere in the playlist.
        menu(list, 0, s(R.string.lt_remove_from_playlist));
        // Only row 0, the first Gamma, is removed; the later Gamma stays.
        assertArrayEquals(ids("Alpha", "Gamma"), AlbumArtUrls.getPlaylistTrackIds(app, mix, 0));
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles(list(screen, 2)));

        // Unlike the track delete, no confirm click is made before the playlist is checked as
        // gone.
        menu(tab(library, 3, 2), 1, s(R.string.delete_item));
        assertEquals(-1, playlist("Trip"));
        // Read only to wait, through loaded()'s assert, for the playlists tab to shrink to its one
        // remaining row.
        titles(tab(library, 3, 1));
    }

    @Test
    public void nowPlayingListShowsPlaysMovesRemovesSavesAndClearsTheQueue() throws Exception {
        MediaLibraryActivity library = library();
        // Queue Gamma, Alpha, Beta playing from position 1, Alpha.
        player.playList(app, ids("Gamma", "Alpha", "Beta"), 1);
        idle();
        TrackListActivity.launchNowPlaying(library);
        TrackListActivity screen = Robolectric.buildActivity(TrackListActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        RecyclerView list = list(screen, 3);
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), titles(list));
        // Only the playing row shows the indicator.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.play_indicator).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.play_indicator).getVisibility());

        // Tapping a row in this list moves the play position within the queue instead of replacing
        // the queue.
        tap(list, 2);
        assertEquals(2, player.getQueuePosition());

        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // Reads the callback out of the ItemTouchHelper by reflection, taking the helper as the
        // last item decoration on the list.
        ItemTouchHelper.Callback touch = (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(list.getItemDecorationCount() - 1));
        // Moving row 0 to row 2 takes Gamma to the end: Alpha, Beta, Gamma.
        touch.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        assertArrayEquals(ids("Alpha", "Beta", "Gamma"), player.getQueueIds());
        // Fetched again after the move so the holders belong to the reloaded list.
        list = list(screen, 3);
        // Swiping row 0 removes Alpha from the queue.
        touch.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        assertArrayEquals(ids("Beta", "Gamma"), player.getQueueIds());
        assertEquals(Arrays.asList("Beta", "Gamma"), titles(list(screen, 2)));

        // Menu item id 4 is clicked; the next line expects it to have opened the create-playlist
        // dialog.
        shadowOf(screen).clickMenuItem(4);
        assertTrue(nameDialog(screen, "CreatePlaylistDialog", "Saved"));
        assertArrayEquals(ids("Beta", "Gamma"), AlbumArtUrls.getPlaylistTrackIds(app, playlist("Saved"), 0));

        // Clearing empties the queue, and the list is then awaited at zero rows.
        shadowOf(screen).clickMenuItem(R.id.action_clear_queue);
        assertEquals(0, player.getQueueIds().length);
        list(screen, 0);
    }

    @Test
    public void listsOpenedFromAnApplicationContextStartANewTask() {
        // Started from the application context, the intent needs FLAG_ACTIVITY_NEW_TASK; the id 7
        // rides as the "id" extra.
        TrackListActivity.launchAlbum(app, "Bob", "Second", 7);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(7, intent.getLongExtra("id", -1));
        MediaLibraryActivity library = library();
        // Started from an activity, the intent has no new-task flag.
        TrackListActivity.launchList(library, MediaLibraryActivity.TrackListType.Genre, "Rock", 3);
        intent = shadowOf(library).getNextStartedActivity();
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only playlists offer "Remove from playlist".
        assertFalse(intent.hasExtra("mPlaylistId"));
    }
}

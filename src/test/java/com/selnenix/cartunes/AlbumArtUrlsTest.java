/*
 * Exercises static helpers of AlbumArtUrls against an in-memory media store. setUp registers
 * MediaStoreProvider under "media", and tracks are backed by empty files in the app's files
 * directory. The cases cover playlist menus and the order of members, deleting tracks together
 * with their files, the ringtone permission path, and number, duration and label formatting.
 */
package com.selnenix.cartunes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;

import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.mediastore.MediaStoreProvider;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtUrlsTest {
    Application ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private long track(String name) throws Exception {
        // An empty file is enough here; the tests only need a real path to record and later
        // delete.
        File file = new File(ctx.getFilesDir(), name + ".mp3");
        file.createNewFile();
        // Every track gets the same artist, album, track number 1 and duration 1000; the id is
        // parsed from the inserted row's URI.
        return ContentUris.parseId(MediaStoreProvider.addTrack(ctx.getContentResolver(), file, name, "Band", "Album", 1, 1000));
    }

    @Test
    public void playlistMenuAddsToTheChosenPlaylistAfterItsTracks() throws Exception {
        long a = track("a"), b = track("b"), c = track("c");
        ContentValues values = new ContentValues();
        values.put(Playlists.NAME, "Drive");
        long listId = ContentUris.parseId(ctx.getContentResolver().insert(Playlists.EXTERNAL_CONTENT_URI, values));
        SubMenu sub = new PopupMenu(ctx, new View(ctx)).getMenu().addSubMenu("add");
        AlbumArtUrls.populatePlaylistMenu(ctx, sub);
        // The menu's first item has id 4 and the chosen playlist entry has id 3, matching the ids
        // MainActivityTest selects in the player menu.
        assertEquals(4, sub.getItem(0).getItemId());
        MenuItem pick = sub.getItem(1);
        assertEquals(3, pick.getItemId());
        assertEquals("Drive", pick.getTitle().toString());

        // The playlist id is read back from the menu item's intent, so this checks that the menu
        // carries a usable id.
        AlbumArtUrls.addToPlaylist(ctx, new long[]{b, a}, pick.getIntent().getLongExtra("playlist", 0));
        AlbumArtUrls.addToPlaylist(ctx, new long[]{c}, listId);
        // Later additions go after the existing members, in the order given. A limit of 2 returns
        // the first two members and 0 returns them all.
        assertArrayEquals(new long[]{b, a, c}, AlbumArtUrls.getPlaylistTrackIds(ctx, listId, 0));
        assertArrayEquals(new long[]{b, a}, AlbumArtUrls.getPlaylistTrackIds(ctx, listId, 2));

        AlbumArtUrls.clearPlaylist(ctx, listId);
        assertEquals(0, AlbumArtUrls.getPlaylistTrackIds(ctx, listId, 0).length);
    }

    @Test
    public void deletingATrackRemovesItsFile() throws Exception {
        long a = track("gone");
        track("kept");
        AlbumArtUrls.deleteTracks(ctx, new long[]{a}, new ServiceController(ctx, null, false));
        // Only the named track's file is expected to go; the other track's file must remain.
        assertFalse(new File(ctx.getFilesDir(), "gone.mp3").exists());
        assertTrue(new File(ctx.getFilesDir(), "kept.mp3").exists());
    }

    @Test
    public void ringtoneAsksForTheSettingsPermissionWhenRefused() throws Exception {
        // MODE_ERRORED for WRITE_SETTINGS makes the app-op check report that permission as
        // refused.
        shadowOf(ctx.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ERRORED);
        AlbumArtUrls.setRingtone(ctx, track("ring"));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(ctx).getNextStartedActivity().getAction());
        // The ringtone setting stays unset when the permission is refused.
        assertNull(Settings.System.getString(ctx.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void trackNumbersDurationsAndLabels() {
        // Per these assertions, 2007 splits into disc 2 and track 7, and null gives 0.
        assertEquals(7, AlbumArtUrls.parseTrackNumber("2007"));
        assertEquals(2, AlbumArtUrls.parseDiscNumber("2007"));
        assertEquals(0, AlbumArtUrls.parseTrackNumber(null));
        // Durations are in seconds: 185 is 3 min 5 s, and 3725 is 1 h 2 min 5 s, which adds an
        // hour field.
        assertEquals("3:05", AlbumArtUrls.formatDuration(ctx, 185));
        assertEquals("1:02:05", AlbumArtUrls.formatDuration(ctx, 3725));
        assertEquals("2 albums, 1 song", AlbumArtUrls.formatAlbumSongCount(ctx, 2, 1, false));
        // With the final flag true, the album count is left out.
        assertEquals("5 songs", AlbumArtUrls.formatAlbumSongCount(ctx, 2, 5, true));
        // query returns null for this URI rather than throwing.
        assertNull(AlbumArtUrls.query(ctx, Uri.parse("content://media/external/fs_id"), null, null, null, null));
        assertEquals(-1, AlbumArtUrls.getCardId(ctx));
    }
}

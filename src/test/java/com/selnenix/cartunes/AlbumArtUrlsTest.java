package com.selnenix.cartunes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;

import com.selnenix.cartunes.engine.MediaPlaybackService;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.mediastore.MediaStoreProvider;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowMediaPlayer;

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
        File file = new File(ctx.getFilesDir(), name + ".mp3");
        file.createNewFile();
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
        assertEquals(4, sub.getItem(0).getItemId());
        MenuItem pick = sub.getItem(1);
        assertEquals(3, pick.getItemId());
        assertEquals("Drive", pick.getTitle().toString());

        AlbumArtUrls.addToPlaylist(ctx, new long[]{b, a}, pick.getIntent().getLongExtra("playlist", 0));
        AlbumArtUrls.addToPlaylist(ctx, new long[]{c}, listId);
        assertArrayEquals(new long[]{b, a, c}, AlbumArtUrls.getPlaylistTrackIds(ctx, listId, 0));
        assertArrayEquals(new long[]{b, a}, AlbumArtUrls.getAlbumTracks(ctx, listId, 2));

        AlbumArtUrls.clearPlaylist(ctx, listId);
        assertEquals(0, AlbumArtUrls.getPlaylistTrackIds(ctx, listId, 0).length);
    }

    @Test
    public void deletedTracksLeaveTheStoreTheDiskAndTheQueue() throws Exception {
        long a = track("gone"), b = track("kept");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        org.robolectric.android.controller.ServiceController<MediaPlaybackService> service =
                Robolectric.buildService(MediaPlaybackService.class).create();
        ServiceController controller = new ServiceController(ctx, null, false);
        controller.enqueue(ctx, new long[]{a, b});
        assertArrayEquals(new long[]{a, b}, controller.getQueueIds());

        AlbumArtUrls.deleteTracks(ctx, new long[]{a}, controller);
        Cursor left = AlbumArtUrls.query(ctx, Media.EXTERNAL_CONTENT_URI, new String[]{Media._ID}, null, null, null);
        assertArrayEquals(new long[]{b}, AlbumArtUrls.getTrackIds(left));
        left.close();
        assertFalse(new File(ctx.getFilesDir(), "gone.mp3").exists());
        assertTrue(new File(ctx.getFilesDir(), "kept.mp3").exists());
        assertArrayEquals(new long[]{b}, controller.getQueueIds());
        service.destroy();
    }

    @Test
    public void ringtoneIsWrittenOnlyWithTheSettingsPermission() throws Exception {
        long a = track("ring");
        ShadowAppOpsManager ops = shadowOf(ctx.getSystemService(AppOpsManager.class));
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ERRORED);
        AlbumArtUrls.setRingtone(ctx, a);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(ctx).getNextStartedActivity().getAction());
        assertNull(Settings.System.getString(ctx.getContentResolver(), Settings.System.RINGTONE));

        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ALLOWED);
        AlbumArtUrls.setRingtone(ctx, a);
        Uri uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, a);
        assertEquals(uri.toString(), Settings.System.getString(ctx.getContentResolver(), Settings.System.RINGTONE));
        Cursor c = AlbumArtUrls.query(ctx, uri, new String[]{Media.IS_RINGTONE}, null, null, null);
        assertTrue(c.moveToFirst() && c.getInt(0) == 1);
        c.close();
    }

    @Test
    public void trackNumbersDurationsAndLabels() {
        assertEquals(7, AlbumArtUrls.parseTrackNumber("2007"));
        assertEquals(2, AlbumArtUrls.parseDiscNumber("2007"));
        assertEquals(0, AlbumArtUrls.parseTrackNumber(null));
        assertEquals("3:05", AlbumArtUrls.formatDuration(ctx, 185));
        assertEquals("1:02:05", AlbumArtUrls.formatDuration(ctx, 3725));
        assertEquals("2 albums, 1 song", AlbumArtUrls.buildUrl(ctx, 2, 1, false));
        assertEquals("5 songs", AlbumArtUrls.buildUrl(ctx, 2, 5, true));
        assertNull(AlbumArtUrls.query(ctx, Uri.parse("content://media/external/fs_id"), null, null, null, null));
        assertEquals(-1, AlbumArtUrls.getCardId(ctx));
    }
}

/*
 * Runs the album art loading path against a Robolectric media content provider and checks what
 * ends up in an ImageView. Each test adds tracks through MediaStoreProvider, sometimes links a
 * real PNG as album art, and then drives AlbumArtLoader or AlbumArtLazyView with an
 * AlbumArtRequest. It runs the main looper until the Probe listener shows the 37 px art or reaches
 * its by-name lookup. Other tests check how TwoByTwoLayout sizes a nested cell and read records
 * back from AlbumArtDatabaseManager.
 */
package com.selnenix.cartunes.albumart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.activities.MediaLibraryActivity.TrackListType;
import com.selnenix.cartunes.albumart.AlbumArtUtils.AlbumArtRequest;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.mediastore.MediaStoreProvider;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtTest {
    /**
     * Application context, set in setUp; Probe reads it in its constructor, so no Probe may be
     * built before setUp runs.
     */
    Context ctx;

    /** Shows art as the player does (PlaybackControlFragment's listener), and notes the last-resort lookup. */
    class Probe extends AlbumArtListener {
        /**
         * getImageView returns whatever this field holds when it is called, which lets the
         * recycled-row test put an AlbumArtLazyView here.
         */
        ImageView view;
        /**
         * Becomes true on the first call to loadAlbumByName and is never reset, so each Probe
         * serves a single load.
         */
        boolean byName;

        Probe() {
            view = new ImageView(ctx);
        }

        public Context getContext() {
            return ctx;
        }

        public ImageView getImageView() {
            return view;
        }

        @Override
        public void loadAlbumByName(String artist, String album) {
            byName = true;
            // Still delegates, so the base class handles the by-name case as in the app; the test
            // expects it to end with the default art.
            super.loadAlbumByName(artist, album);
        }

        /**
         * Returns -1 when the view holds no BitmapDrawable, whether nothing is set or another
         * drawable type is, so -1 never matches the 37 px art.
         */
        int shownWidth() {
            Drawable d = view.getDrawable();
            return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
        }

        boolean showsDefault() {
            // Compares constant states rather than instances: every getDrawable call builds a new
            // Drawable, but drawables from one resource share a ConstantState.
            return view.getDrawable() != null && view.getDrawable().getConstantState()
                    == ctx.getDrawable(R.drawable.default_album_art_small).getConstantState();
        }
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private long[] addTrack(String album) {
        Uri uri = MediaStoreProvider.addTrack(ctx.getContentResolver(), new File(ctx.getFilesDir(), album + ".mp3"),
                "Song", "Band", album, 1, 60000);
        // Reads back the ids the provider assigned and returns them as {trackId, albumId}; every
        // AlbumArtRequest below is built from this pair.
        Cursor c = AlbumArtUrls.query(ctx, uri, new String[]{"_id", "album_id"}, null, null, null);
        c.moveToFirst();
        long[] ids = {c.getLong(0), c.getLong(1)};
        c.close();
        return ids;
    }

    private void await(Probe probe, boolean image) throws InterruptedException {
        // Tries up to 200 times with 20 ms sleeps, about 4 s, and runs the main looper each time
        // so posted loader callbacks arrive. It stops early once the 37 px art shows (image true)
        // or the by-name fallback fires (image false). On timeout it returns quietly and leaves
        // failure to the assertions that follow.
        for (int i = 0; i < 200 && (image ? probe.shownWidth() != 37 : !probe.byName); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A track whose album has a 37 px wide art file. */
    private long[] addCovered(String album) throws Exception {
        File art = new File(ctx.getFilesDir(), album + ".png");
        // A blank 37x23 image; shownWidth uses the width 37 to tell this art apart from any other
        // drawable.
        ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", art);
        long[] covered = addTrack(album);
        ContentValues values = new ContentValues();
        values.put("album_id", covered[1]);
        values.put("_data", art.getPath());
        // Links the album id to the file path through the provider's albumart table, where the
        // loader is expected to find art by id.
        ctx.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), values);
        return covered;
    }

    @Test
    public void playingTrackAndListRowShowTheArtFileElseTheDefault() throws Exception {
        long[] covered = addCovered("Covered");
        long[] bare = addTrack("Bare");

        Probe playing = new Probe();
        // The request carries both ids as well as artist and album names, so the loader can try
        // art by id before the by-name fallback.
        AlbumArtLoader.getInstance(ctx).loadAlbum(TrackListType.Track, covered[0],
                new AlbumArtRequest(covered[1], covered[0], "Band", "Covered"), playing);
        await(playing, true);
        assertEquals(37, playing.shownWidth());

        Probe none = new Probe();
        AlbumArtLoader.getInstance(ctx).loadAlbum(TrackListType.Track, bare[0],
                new AlbumArtRequest(bare[1], bare[0], "Band", "Bare"), none);
        // Waits for the by-name fallback rather than an image, because no art row exists for this
        // album.
        await(none, false);
        assertTrue(none.byName);
        assertTrue(none.showsDefault());

        // An album row passes the art path of its Albums cursor, as AlbumCursorAdapter does.
        Cursor albums = AlbumArtUrls.query(ctx, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "album_art"}, null, null, "_id");
        // The cursor is sorted by _id, so row 0 is Covered (added first) and row 1 is Bare; the
        // album names and expectations below rely on that order.
        for (int row = 0; albums.moveToNext(); row++) {
            // Passes -1 for the track id, because an album row has no single track.
            AlbumArtRequest req = new AlbumArtRequest(albums.getLong(0), -1, "Band", row == 0 ? "Covered" : "Bare");
            req.albumArtPath = albums.getString(1);
            Probe probe = new Probe();
            AlbumArtLoader.getInstance(ctx).loadAlbum(TrackListType.Album, req.albumId, req, probe);
            // Row 0 waits for the image and row 1 for the fallback; each row must then show
            // exactly one of the art or the default.
            await(probe, row == 0);
            assertEquals(row == 0, probe.shownWidth() == 37);
            assertEquals(row == 1, probe.showsDefault());
        }
        albums.close();
    }

    @Test
    public void recycledRowWithNoAlbumKeepsTheDefaultAndGridCellsAreMeasured() throws Exception {
        long[] covered = addCovered("Recycled");
        AlbumArtCache.init(ctx); // as the library screens do
        Probe probe = new Probe();
        probe.view = new AlbumArtLazyView(ctx);
        AlbumArtLazyView row = (AlbumArtLazyView) probe.view;
        // The first bind starts a load for the album that has art.
        row.showAlbumArt(TrackListType.Track, covered[0], new AlbumArtRequest(covered[1], covered[0], "Band", "Recycled"));
        // This bind with a null request must win over the earlier one; if the first load still
        // landed, the view would show the 37 px art. await then runs its full ~4 s, because the
        // art is expected never to appear.
        row.showAlbumArt(TrackListType.Track, covered[0], null); // bound again, to a row with no album
        await(probe, true);
        assertNotEquals(37, probe.shownWidth());

        // A cell that is itself a layout gets its half of the grid.
        com.selnenix.cartunes.view.TwoByTwoLayout grid = new com.selnenix.cartunes.view.TwoByTwoLayout(ctx);
        android.widget.LinearLayout cell = new android.widget.LinearLayout(ctx);
        View inner = new View(ctx);
        cell.addView(inner, new android.widget.LinearLayout.LayoutParams(-1, -1));
        grid.addView(cell);
        // An exact 200x200 spec for the grid; each of the 2x2 cells is expected to get 100x100,
        // and the inner view, matching its parent in both directions, takes that size.
        int exactly = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        grid.measure(exactly, exactly);
        grid.layout(0, 0, 200, 200);
        assertEquals(100, inner.getWidth());
        assertEquals(100, inner.getHeight());
    }

    @Test
    public void albumArtTableRecordIsReadBackByAlbum() {
        AlbumArtDatabaseManager db = AlbumArtDatabaseManager.getInstance(ctx);
        // Date(5000) is 5000 ms after the epoch and is read back through getLastfmDate.
        db.addAlbumArt("Band", "Found", new Date(5000), "https://art.example/found.png");
        // An empty URL is the case the test expects isDefaultArt to report as true.
        db.addAlbumArt("Band", "Missing", new Date(), "");
        AlbumArtRecord found = db.findAlbumArt("Band", "Found");
        assertEquals("https://art.example/found.png", found.getUrl());
        assertEquals(5000L, (long) found.getLastfmDate());
        assertFalse(found.isDefaultArt());
        assertTrue(db.findAlbumArt("Band", "Missing").isDefaultArt());
        // An album that was never stored, like a null artist, gives null rather than a record.
        assertNull(db.findAlbumArt("Band", "Other"));
        assertNull(db.findAlbumArt(null, "Found"));
    }
}

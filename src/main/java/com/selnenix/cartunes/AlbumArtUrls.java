/*
 * Wraps MediaStore access for the rest of the app. Every read goes through query, which turns
 * provider failures into a logged null. The ids helper reduces a one-column query to a long[] and
 * closes the cursor. The track-list getters feed that helper with different URIs, filters and sort
 * orders, and getRandomTrackIds shuffles its result in place. The write helpers append to or clear
 * a playlist, remove tracks from the queue, the disk and MediaStore, or make a track the default
 * ringtone; most of them report the outcome with a toast. The rest parse and format track numbers,
 * durations and counts for display.
 */
package com.selnenix.cartunes;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.SubMenu;

import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.free.R;

import java.io.File;
import java.util.Collections;
import java.util.Random;

/**
 * Media helpers over the MediaStore: queries, track id lists, playlists, delete and ringtone.
 */
public class AlbumArtUrls {

    /** Returns null when the provider fails or does not know the uri. */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // A limit of 0 adds no limit parameter to the URI.
        return query(context, uri, projection, selection, selectionArgs, sortOrder, 0);
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, int limit) {
        // Only a positive limit is added, as a "limit" query parameter on the URI; for example, 50
        // makes the URI end in ?limit=50.
        if (limit > 0) {
            uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
        }
        // Any RuntimeException from the resolver is logged and turned into null, so every caller
        // must check for null before using the cursor.
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (RuntimeException e) {
            CarTunesApp.logException(e);
            return null;
        }
    }

    /** The audio_id column of member lists, else _id; the cursor is left open. */
    public static long[] getTrackIds(Cursor cursor) {
        // A null cursor, as a failed query returns, gives an empty array rather than an exception.
        if (cursor == null) {
            return new long[0];
        }
        // Playlist and genre member tables expose the track id as audio_id. Plain media tables
        // have only _id, and getColumnIndexOrThrow throws if that is missing too.
        int col = cursor.getColumnIndex(Playlists.Members.AUDIO_ID);
        if (col < 0) {
            col = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        }
        // The array is sized from the row count; if a move fails early, the remaining slots stay
        // 0.
        long[] ids = new long[cursor.getCount()];
        for (int i = 0; i < ids.length && cursor.moveToPosition(i); i++) {
            ids[i] = cursor.getLong(col);
        }
        return ids;
    }

    private static long[] ids(Context context, Uri uri, String column, String where, String[] args,
            String sort, int limit) {
        // Only the single id column is projected, so getTrackIds finds it either as audio_id or as
        // _id.
        Cursor c = query(context, uri, new String[]{column}, where, args, sort, limit);
        long[] ids = getTrackIds(c);
        // The cursor is closed here because getTrackIds leaves it open.
        if (c != null) {
            c.close();
        }
        return ids;
    }

    public static long[] getTracksForAlbum(Context context, long albumId) {
        // Restricted to music rows and ordered by the track column, which holds disc * 1000 +
        // track, so disc 1 tracks come before disc 2 tracks.
        return ids(context, Media.EXTERNAL_CONTENT_URI, Media._ID, Media.ALBUM_ID + "=? AND "
                + Media.IS_MUSIC + "=1", new String[]{"" + albumId}, Media.TRACK, 0);
    }

    public static long[] getTracksForArtist(Context context, long artistId) {
        // Sorting by album key and then by track keeps each album's tracks together and in order.
        return ids(context, Media.EXTERNAL_CONTENT_URI, Media._ID, Media.ARTIST_ID + "=? AND "
                + Media.IS_MUSIC + "=1", new String[]{"" + artistId}, Media.ALBUM_KEY + "," + Media.TRACK, 0);
    }

    public static long[] getTracksForGenre(Context context, long genreId, int limit) {
        // No filter or sort is given, so genre members come in the provider's order.
        return ids(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                MediaStore.Audio.Genres.Members.AUDIO_ID, null, null, null, limit);
    }

    public static long[] getPlaylistTrackIds(Context context, long playlistId, int limit) {
        // Ordered by play order so the ids follow the playlist's sequence.
        return ids(context, Playlists.Members.getContentUri("external", playlistId),
                Playlists.Members.AUDIO_ID, null, null, Playlists.Members.PLAY_ORDER, limit);
    }

    public static long[] getRecentlyAddedTrackIds(Context context, int limit) {
        // Newest first, so a limit keeps the most recently added tracks.
        return ids(context, Media.EXTERNAL_CONTENT_URI, Media._ID, Media.IS_MUSIC + "=1", null,
                Media.DATE_ADDED + " DESC", limit);
    }

    public static long[] getPodcastTrackIds(Context context, int limit) {
        return ids(context, Media.EXTERNAL_CONTENT_URI, Media._ID, Media.IS_PODCAST + "=1", null,
                Media.TITLE, limit);
    }

    /** All (music-only) tracks in a random order. */
    public static long[] getRandomTrackIds(Context context, boolean musicOnly) {
        // With musicOnly false there is no is_music filter, so every row of the audio media table
        // is taken.
        long[] ids = ids(context, Media.EXTERNAL_CONTENT_URI, Media._ID,
                musicOnly ? Media.IS_MUSIC + "=1" : null, null, null, 0);
        Random random = new Random();
        // Fisher-Yates shuffle: each position, from the end down, swaps with a random index at or
        // below it, so every order is equally likely. Arrays of length 0 or 1 come back unchanged.
        for (int i = ids.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            long t = ids[i];
            ids[i] = ids[j];
            ids[j] = t;
        }
        return ids;
    }

    /** The id of the mounted external volume, -1 when unknown. */
    public static int getCardId(Context context) {
        // Reads the first column of the first row; a failed query or an empty result leaves -1.
        Cursor c = query(context, Uri.parse("content://media/external/fs_id"), null, null, null, null);
        int id = -1;
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getInt(0);
            }
            c.close();
        }
        return id;
    }

    /** True while the media scanner is scanning external storage. */
    public static boolean isMediaScannerRunning(Context context) {
        Cursor c = query(context, MediaStore.getMediaScannerUri(), new String[]{MediaStore.MEDIA_SCANNER_VOLUME},
                null, null, null);
        boolean scanning = false;
        if (c != null) {
            // Only the external volume counts as scanning; any other volume, or no row, gives
            // false.
            scanning = c.moveToFirst() && "external".equals(c.getString(0));
            c.close();
        }
        return scanning;
    }

    /** MediaStore keeps disc * 1000 + track in the track column. */
    public static int parseTrackNumber(String track) {
        // Example: "2005" gives track 5, and parseDiscNumber gives disc 2; "7" gives track 7 and
        // disc 0.
        return parseInt(track) % 1000;
    }

    public static int parseDiscNumber(String track) {
        return parseInt(track) / 1000;
    }

    /**
     * Surrounding spaces are trimmed. Null or non-numeric text throws inside the try and yields 0,
     * so such tracks read as disc 0, track 0.
     */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static String formatDuration(Context context, long secs) {
        // Under an hour the format is m:ss, otherwise h:mm:ss; for example, 125 gives "2:05" and
        // 3725 gives "1:02:05".
        return secs < 3600 ? String.format("%d:%02d", secs / 60, secs % 60)
                : String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }

    /** "N albums, M songs"; only the songs for the unknown artist. */
    public static String formatAlbumSongCount(Context context, int albums, int tracks, boolean unknownArtist) {
        Resources r = context.getResources();
        // The quantity string picks its plural form from the count and also inserts the count into
        // the text.
        String songs = r.getQuantityString(R.plurals.albumart_n_songs, tracks, tracks);
        return unknownArtist ? songs : r.getQuantityString(R.plurals.albumart_n_albums, albums, albums) + ", " + songs;
    }

    /** Item 4 is "new playlist"; item 3 is a playlist, its intent carrying the long extra "playlist". */
    public static void populatePlaylistMenu(Context context, SubMenu menu) {
        // The "new playlist" entry is added before the query, so it appears even when listing the
        // playlists fails.
        menu.add(1, 4, 0, R.string.albumart_new_playlist);
        Cursor c = query(context, Playlists.EXTERNAL_CONTENT_URI,
                new String[]{Playlists._ID, Playlists.NAME}, null, null, Playlists.NAME);
        if (c != null) {
            while (c.moveToNext()) {
                // Each playlist item carries its id in its intent, so the menu handler reads the
                // "playlist" extra to learn which playlist was picked.
                menu.add(1, 3, 0, c.getString(1)).setIntent(new Intent().putExtra("playlist", c.getLong(0)));
            }
            c.close();
        }
    }

    /** Appends the tracks after the playlist's last member. */
    public static void addToPlaylist(Context context, long[] trackIds, long playlistId) {
        Uri uri = Playlists.Members.getContentUri("external", playlistId);
        // Asks the provider for the highest existing play order; with no cursor or no row,
        // numbering starts at 1.
        Cursor c = query(context, uri, new String[]{"max(" + Playlists.Members.PLAY_ORDER + ")"}, null, null, null);
        int base = 1;
        if (c != null) {
            if (c.moveToFirst()) {
                base = c.getInt(0) + 1;
            }
            c.close();
        }
        ContentValues[] values = new ContentValues[trackIds.length];
        // Example: with a highest play order of 7 and three tracks, the tracks get play orders 8,
        // 9 and 10 in array order.
        for (int i = 0; i < trackIds.length; i++) {
            values[i] = new ContentValues(2);
            values[i].put(Playlists.Members.PLAY_ORDER, base + i);
            values[i].put(Playlists.Members.AUDIO_ID, trackIds[i]);
        }
        // The toast reports the count the resolver says it inserted, which can differ from
        // trackIds.length.
        int added = context.getContentResolver().bulkInsert(uri, values);
        CarTunesApp.showToast(context, context.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist, added, added));
    }

    public static void clearPlaylist(Context context, long playlistId) {
        context.getContentResolver().delete(Playlists.Members.getContentUri("external", playlistId), null, null);
    }

    /** Takes the tracks out of the queue, then deletes their MediaStore rows and files. */
    public static void deleteTracks(Context context, long[] trackIds, ServiceController controller) {
        String[] args = new String[trackIds.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = "" + trackIds[i];
        }
        // One placeholder per id: ids {12, 40} give "_id IN (?,?)" with the args "12" and "40".
        String where = Media._ID + " IN (" + TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")";
        Cursor c = query(context, Media.EXTERNAL_CONTENT_URI, new String[]{Media._ID, Media.DATA}, where, args, null);
        // If the query fails, nothing is removed or deleted and no toast is shown.
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            // Each found track leaves the playback queue before its file is deleted; ids with no
            // MediaStore row never reach the controller.
            controller.removeTrack(c.getLong(0));
            String path = c.getString(1);
            if (path != null) {
                // The result of the file delete is ignored; the MediaStore rows are deleted below
                // either way.
                new File(path).delete();
            }
        }
        c.close();
        // Reuses the query's where clause and args, and the toast shows how many rows the resolver
        // deleted.
        int deleted = context.getContentResolver().delete(Media.EXTERNAL_CONTENT_URI, where, args);
        CarTunesApp.showToast(context, context.getResources().getQuantityString(R.plurals.albumart_n_deleted, deleted, deleted));
    }

    /** Marks the track as a ringtone and makes it the default; asks for the settings permission first. */
    public static void setRingtone(Context context, long trackId) {
        // From Android 6.0 on, changing a system setting needs the write-settings permission.
        // Without it the user is sent to grant it and nothing else happens, so the call must be
        // made again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            context.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        // The default ringtone setting stores this content URI: the external media URI with the
        // track id appended.
        Uri uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, trackId);
        ContentValues values = new ContentValues(1);
        // Flags the row as a ringtone before it is made the default.
        values.put(Media.IS_RINGTONE, 1);
        resolver.update(uri, values, null, null);
        Settings.System.putString(resolver, Settings.System.RINGTONE, uri.toString());
        CarTunesApp.showToast(context, R.string.albumart_ringtone_set);
    }
}
